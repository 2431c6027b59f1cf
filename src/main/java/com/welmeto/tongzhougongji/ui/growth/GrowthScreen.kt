/*
 * Renders the personal growth page: a profile card with an edit-nickname action, a card of fixed
 * demo statistics, and two menu groups, one opening read-only detail dialogs and one handing off
 * to settings. GrowthScreen owns all UI state, and each dialog is composed whenever its state is
 * set, so tapping a row or the edit button only flips state and the next recomposition shows the
 * dialog. Saving a nickname runs the caller's suspend callback through saveNickname, in a
 * coroutine scope tied to the composition, and passes it the raw MutableState holders so it can
 * update the dialog, error and saving flags after the call returns.
 */
package com.welmeto.tongzhougongji.ui.growth

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.welmeto.tongzhougongji.ui.theme.TongZhouGongJiTheme
import com.welmeto.tongzhougongji.ui.theme.brandDarkRed
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.softRed
import com.welmeto.tongzhougongji.ui.theme.textPrimary
import com.welmeto.tongzhougongji.ui.theme.textSecondary
import kotlinx.coroutines.launch

/**
 * The defaults let the screen render with demo data and no-op callbacks, as the preview does. The
 * screen never writes displayName itself, so a new name only appears once the caller passes a
 * changed value.
 */
@Composable
fun GrowthScreen(
    displayName: String = demoGrowthProfile.name,
    username: String? = null,
    email: String? = null,
    onUpdateDisplayName: suspend (String) -> Unit = {},
    onOpenSettings: () -> Unit = {},
) {
    // The dialog, error and saving flags are kept as MutableState objects, not only as delegated
    // vars, because saveNickname receives the holders themselves and writes them from the
    // coroutine after the suspend call.
    val showDialogState = remember { mutableStateOf(false) }
    var showDialog by showDialogState
    // Keyed on displayName, so the draft resets whenever the caller supplies a new name, for
    // example after a successful save.
    var nickname by remember(displayName) { mutableStateOf(displayName) }
    val nicknameErrorState = remember { mutableStateOf<String?>(null) }
    var nicknameError by nicknameErrorState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // A non-null value selects which read-only detail dialog is open, and null means none is.
    var detail by remember { mutableStateOf<MyDetail?>(null) }
    val scope = rememberCoroutineScope()

    if (showDialog) {
        // Back presses and outside taps are ignored while a save is in flight, so the dialog
        // cannot close under the pending coroutine.
        AlertDialog(
            onDismissRequest = { if (!saving) showDialog = false },
            title = { Text("修改昵称") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = "昵称允许重复，将用于首页问候和共创社区展示。",
                        color = textSecondary,
                    )
                    // Edits that would exceed 10 characters are dropped whole rather than
                    // truncated: pasting 12 characters into an empty field leaves it empty. length
                    // counts UTF-16 units, so a character outside the Basic Multilingual Plane
                    // counts as two.
                    OutlinedTextField(
                        value = nickname,
                        onValueChange = { value ->
                            if (value.length <= 10) nickname = value
                        },
                        label = { Text("昵称") },
                        singleLine = true,
                    )
                    nicknameError?.let { error ->
                        Text(text = error, color = brandRed)
                    }
                }
            },
            confirmButton = {
                TextButton(
                    enabled = !saving,
                    onClick = {
                        val trimmed = nickname.trim()
                        if (trimmed.isEmpty()) {
                            // Only an all-blank entry is rejected here. An entry of "  a " passes
                            // and is saved as "a", because the trimmed value is what gets sent.
                            nicknameError = "请输入 1–10 字昵称"
                        } else {
                            // This is set before launching, so both buttons are disabled on the
                            // next frame and a second tap cannot start a parallel save.
                            saving = true
                            nicknameError = null
                            scope.launch {
                                // A failure stays in the dialog as nicknameError; saving is
                                // cleared on every path.
                                saveNickname(onUpdateDisplayName, trimmed, showDialogState, nicknameErrorState, savingState)
                            }
                        }
                    },
                ) {
                    Text(
                        text = if (saving) "保存中…" else "保存",
                        color = brandRed,
                    )
                }
            },
            dismissButton = {
                TextButton(
                    enabled = !saving,
                    onClick = { showDialog = false },
                ) {
                    Text("取消", color = brandRed)
                }
            },
        )
    }

    // This dialog is shown independently of the nickname dialog. Dismissing it clears detail,
    // which removes it on recomposition.
    detail?.let { item ->
        MyDetailDialog(detail = item, onDismiss = { detail = null })
    }

    // Null parts are dropped before joining. Username "li" with no email gives "li", and two nulls
    // give an empty string, which ProfileCard hides.
    val accountLine = listOfNotNull(username, email).joinToString(" · ")

    // verticalScroll is applied before padding, so the 16dp inset scrolls along with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Opening the editor restarts the draft from the current name and clears any old error, so
        // text left by a cancelled edit is not shown again.
        ProfileCard(
            displayName = displayName,
            account = accountLine,
            onEditNickname = {
                nickname = displayName
                nicknameError = null
                showDialog = true
            },
        )
        GrowthOverview()
        // Each row only sets detail; MyDetailDialog is composed near the top of this function from
        // that state.
        MenuGroup {
            MenuRow(
                title = "练习记录",
                description = "查看最近的练习和评测结果",
                onClick = { detail = MyDetail.PracticeHistory },
            )
            MenuDivider()
            MenuRow(
                title = "收藏课程",
                description = "集中查看稍后学习的课程",
                onClick = { detail = MyDetail.Favorites },
            )
            MenuDivider()
            MenuRow(
                title = "成长报告",
                description = "查看阶段总结和练习建议",
                onClick = { detail = MyDetail.GrowthReport },
            )
        }
        // Settings is reached through the caller's callback instead of a local dialog.
        MenuGroup {
            MenuRow(
                title = "设置",
                description = "语音播报 · 对比度 · 文字大小",
                onClick = onOpenSettings,
            )
        }
    }
}

@Composable
private fun ProfileCard(
    displayName: String,
    account: String,
    onEditNickname: () -> Unit,
) {
    // The middle column takes weight(1f), so a long name wraps inside it and the edit button stays
    // at the trailing edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(64.dp)
                .background(softRed, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "声",
                color = brandRed,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = displayName,
                color = textPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
            // isNotBlank means no second line is laid out when accountLine is empty or only
            // spaces.
            if (account.isNotBlank()) {
                Text(
                    text = account,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The 48dp minimum height keeps the edit button a comfortable touch target.
        TextButton(
            onClick = onEditNickname,
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text("编辑")
        }
    }
}

@Composable
private fun GrowthOverview() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Marked as a heading so screen readers can jump straight to this section.
        Text(
            text = "成长概览",
            color = brandDarkRed,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier.semantics { heading() },
        )
        // Both stats take weight(1f), so they split the width left after the 1dp divider equally.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
        ) {
            // The stat values are fixed strings and are not computed from any record.
            OverviewStat(
                modifier = Modifier.weight(1f),
                value = "4 次",
                label = "本周练习",
            )
            Box(
                modifier = Modifier
                    .width(1.dp)
                    .height(48.dp)
                    .background(softRed),
            )
            OverviewStat(
                modifier = Modifier.weight(1f),
                value = "3 天",
                label = "连续学习",
            )
        }
        Text(
            text = "当前为演示统计，真实成长记录将在练习历史接入后更新。",
            color = textSecondary,
        )
    }
}

@Composable
private fun OverviewStat(
    modifier: Modifier,
    value: String,
    label: String,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = value,
            color = brandRed,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(text = label, color = textSecondary)
    }
}

@Composable
private fun MenuGroup(content: @Composable ColumnScope.() -> Unit) {
    // Content runs in ColumnScope, so rows and dividers stack with no spacing inside one rounded
    // paper background.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper, RoundedCornerShape(18.dp)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
private fun MenuRow(
    title: String,
    description: String,
    onClick: () -> Unit,
) {
    // clickable comes before heightIn and padding, so the whole row, padding included, is the tap
    // target, at least 72dp tall. Role.Button tells accessibility services that the row acts as a
    // button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = 72.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = title,
                color = textPrimary,
                fontWeight = FontWeight.Bold,
            )
            Text(text = description, color = textSecondary)
        }
        Text(
            text = "›",
            color = brandRed,
            style = MaterialTheme.typography.headlineSmall,
        )
    }
}

@Composable
private fun MenuDivider() {
    // Padding is applied before height and background, so the 1dp line is inset 16dp from each
    // side of the group.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .height(1.dp)
            .background(softRed),
    )
}

@Composable
private fun MyDetailDialog(
    detail: MyDetail,
    onDismiss: () -> Unit,
) {
    // Both when expressions list the three MyDetail cases with no else branch, so a new case must
    // be added to each.
    val title = when (detail) {
        MyDetail.PracticeHistory -> "练习记录"
        MyDetail.Favorites -> "收藏课程"
        MyDetail.GrowthReport -> "成长报告"
    }
    val text = when (detail) {
        MyDetail.PracticeHistory ->
            "当前展示的是演示记录。完成真实语音评测后，练习时间、得分和建议会保存在这里。"
        MyDetail.Favorites ->
            "目前还没有收藏课程。课程收藏功能将在课程详情页接入。"
        // Only the report text comes from demoGrowthReport; the other two entries are fixed
        // messages.
        MyDetail.GrowthReport ->
            demoGrowthReport.summary
    }

    // The confirm button and a dismiss request both call onDismiss, which in GrowthScreen sets
    // detail to null.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(
                text = title,
                color = brandDarkRed,
                fontWeight = FontWeight.Bold,
            )
        },
        text = { Text(text = text, color = textPrimary) },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("知道了")
            }
        },
    )
}

@Preview(showBackground = true)
@Composable
private fun GrowthScreenPreview() {
    // Every GrowthScreen default is used, so the preview shows the demo profile name and no
    // account line.
    TongZhouGongJiTheme {
        GrowthScreen()
    }
}
