/*
 * Renders the settings page as stateless Compose UI: it draws only from the AppSettings, account
 * strings and UpdateState it is given, and reports every change through callbacks, so the caller
 * must store new values and recompose. Each toggle or text-size choice sends a copy of the current
 * settings with one field replaced. The update section switches on UpdateState, which picks the
 * message, progress bar and button shown. The download and install buttons pass the manifest or
 * file held by that state back out. Private helpers add screen-reader headings, rounded group
 * backgrounds and whole-row switch targets.
 */
package com.welmeto.tongzhougongji.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welmeto.tongzhougongji.ui.theme.brandDarkRed
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.textPrimary
import com.welmeto.tongzhougongji.ui.theme.textSecondary
import com.welmeto.tongzhougongji.update.UpdateManifest
import com.welmeto.tongzhougongji.update.UpdateState
import java.io.File

/**
 * Keeps no state of its own except the scroll position, so what it shows depends only on the
 * arguments from its latest call.
 */
@Composable
fun SettingsScreen(
    settings: AppSettings,
    username: String?,
    email: String?,
    currentVersion: String,
    updateState: UpdateState,
    onSettingsChange: (AppSettings) -> Unit,
    onCheckUpdate: () -> Unit,
    onDownloadUpdate: (UpdateManifest) -> Unit,
    onInstallUpdate: (UpdateManifest, File) -> Unit,
    onLogout: () -> Unit,
) {
    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolled content
    // and moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SettingsSectionTitle("无障碍与阅读")
        SettingsGroup {
            // Each toggle builds a new AppSettings with copy, changing only its own field and
            // keeping the rest as they were passed in.
            SettingsSwitchRow(
                title = "播报评测阶段",
                description = "评测进度变化时让屏幕阅读器及时播报",
                checked = settings.announceAssessmentProgress,
                onCheckedChange = { onSettingsChange(settings.copy(announceAssessmentProgress = it)) },
            )
            SettingsSwitchRow(
                title = "评测完成振动",
                description = "录音开始、停止和评测完成时提供触觉反馈",
                checked = settings.vibrateOnAssessment,
                onCheckedChange = { onSettingsChange(settings.copy(vibrateOnAssessment = it)) },
            )
            SettingsSwitchRow(
                title = "增强对比度",
                description = "加深文字、边框和关键操作的颜色",
                checked = settings.highContrast,
                onCheckedChange = { onSettingsChange(settings.copy(highContrast = it)) },
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("App 内文字大小", color = textPrimary, fontWeight = FontWeight.Bold)
                Text("在系统文字大小基础上继续放大。", color = textSecondary)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Selection is worked out from textScale rather than stored here. 1f marks 标准
                    // and 1.15f marks 较大. A value below 1f would leave both choices unselected.
                    TextSizeChoice(
                        modifier = Modifier.weight(1f),
                        label = "标准",
                        selected = settings.textScale == 1f,
                        onClick = { onSettingsChange(settings.copy(textScale = 1f)) },
                    )
                    TextSizeChoice(
                        modifier = Modifier.weight(1f),
                        label = "较大",
                        selected = settings.textScale > 1f,
                        onClick = { onSettingsChange(settings.copy(textScale = 1.15f)) },
                    )
                }
            }
        }

        SettingsSectionTitle("账号与隐私")
        SettingsGroup {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A null username or email drops that line entirely instead of showing an empty
                // label.
                username?.let {
                    Text("用户名：$it", color = textPrimary)
                }
                email?.let {
                    Text("邮箱：$it", color = textSecondary)
                }
                Text(
                    "原始练习录音评测完成后会从本机缓存删除。",
                    color = textSecondary,
                )
            }
        }

        SettingsSectionTitle("应用更新")
        SettingsGroup {
            UpdateSettings(
                currentVersion = currentVersion,
                state = updateState,
                onCheck = onCheckUpdate,
                onDownload = onDownloadUpdate,
                onInstall = onInstallUpdate,
            )
        }

        // Placed outside every SettingsGroup, so it gets full width without the rounded paper
        // background.
        Button(
            onClick = onLogout,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandDarkRed),
            content = SettingsScreenSlots.logoutLabel,
        )
        Text(
            text = "童舟共济 Android $currentVersion",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp),
            color = textSecondary,
        )
    }
}

/**
 * Shows the current version, then exactly one block for the current update state. Each button only
 * calls back out, and the caller moves the state forward.
 */
@Composable
private fun UpdateSettings(
    currentVersion: String,
    state: UpdateState,
    onCheck: () -> Unit,
    onDownload: (UpdateManifest) -> Unit,
    onInstall: (UpdateManifest, File) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("当前版本：$currentVersion", color = textPrimary, fontWeight = FontWeight.Bold)
        // Idle and Checking are matched by equality, and the other states are matched by type so
        // their fields become readable in the branch.
        when (state) {
            UpdateState.Idle -> {
                Text("检查是否有可用的新版本。", color = textSecondary)
                UpdateActionButton("检查更新", onCheck)
            }
            UpdateState.Checking -> {
                Text("正在检查更新…", color = textSecondary)
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            is UpdateState.UpToDate -> {
                Text("已是最新版本 ${state.versionName}。", color = textSecondary)
                UpdateActionButton("重新检查", onCheck)
            }
            is UpdateState.Available -> {
                Text("发现新版本 ${state.manifest.versionName}", color = textPrimary, fontWeight = FontWeight.Bold)
                // Blank release notes are skipped so no empty text row appears.
                if (state.manifest.releaseNotes.isNotBlank()) {
                    Text(state.manifest.releaseNotes, color = textSecondary)
                }
                // Example: a sizeBytes of 1572864 shows as "1.5 MB".
                Text("下载大小：${formatMegabytes(state.manifest.sizeBytes)} MB", color = textSecondary)
                UpdateActionButton("下载更新") { onDownload(state.manifest) }
            }
            is UpdateState.Downloading -> {
                // Copying percent into a local lets the non-null branch below use it as a number.
                val percent = state.percent
                Text(
                    text = if (percent == null) "正在下载更新…" else "正在下载更新：$percent%",
                    color = textSecondary,
                )
                // A null percent means progress is unknown, so the bar is indeterminate. A value
                // of 40 fills the bar to 0.4.
                if (percent == null) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else {
                    LinearProgressIndicator(
                        progress = { percent / 100f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            is UpdateState.ReadyToInstall -> {
                Text("下载和安全校验已完成，可以安装。", color = textSecondary)
                // The manifest and file come from the state itself, so installing needs nothing
                // beyond this state.
                UpdateActionButton("安装更新") { onInstall(state.manifest, state.file) }
            }
            is UpdateState.InstallPermissionRequired -> {
                Text("请在系统页面允许童舟共济安装应用，然后返回这里继续。", color = textSecondary)
                // Calls the same install callback as ReadyToInstall, so returning from the system
                // permission page retries the same manifest and file.
                UpdateActionButton("继续安装") { onInstall(state.manifest, state.file) }
            }
            is UpdateState.Error -> {
                Text(state.message, color = brandDarkRed)
                // Retrying goes back to a fresh check, not straight to download, because this
                // state holds no manifest.
                UpdateActionButton("重试", onCheck)
            }
        }
    }
}

/**
 * Shared full-width filled button with a 52dp minimum height, used by every action in the update
 * section.
 */
@Composable
private fun UpdateActionButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = brandRed),
    ) {
        Text(label, fontWeight = FontWeight.Bold)
    }
}

/**
 * Divides by 1048576 and rounds to one decimal, so 5242880 bytes gives "5.0". The decimal
 * separator follows the default locale.
 */
private fun formatMegabytes(bytes: Long): String =
    "%.1f".format(bytes.toDouble() / (1024 * 1024))

@Composable
private fun SettingsSectionTitle(text: String) {
    // Heading semantics let screen readers move from section to section.
    Text(
        text = text,
        modifier = Modifier.semantics { heading() },
        color = brandDarkRed,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Draws the children in a column over a paper background with 18dp corners, in the order they are
 * declared.
 */
@Composable
private fun SettingsGroup(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper, RoundedCornerShape(18.dp)),
    ) {
        content()
    }
}

@Composable
private fun SettingsSwitchRow(
    title: String,
    description: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // toggleable on the whole row, with Role.Switch, makes the row a single click and
    // accessibility target. Because it comes before heightIn and padding, the padded 72dp area is
    // clickable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange)
            .heightIn(min = 72.dp)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(title, color = textPrimary, fontWeight = FontWeight.Bold)
            Text(description, color = textSecondary)
        }
        // A null onCheckedChange leaves this Switch for display only, so taps are handled once by
        // the row and not twice.
        Switch(
            checked = checked,
            onCheckedChange = null,
            modifier = Modifier.padding(start = 12.dp),
        )
    }
}

/**
 * Both styles call the same onClick, so tapping the already-selected option sends its value again.
 * The caller-supplied modifier carries the weight that splits the row evenly.
 */
@Composable
private fun TextSizeChoice(
    modifier: Modifier,
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Selected shows as a filled brand-red button and unselected as an outlined one, so the
    // current choice is visible without extra text.
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier.heightIn(min = 52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
        ) {
            Text(label)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 52.dp),
        ) {
            Text(label, color = brandRed)
        }
    }
}
