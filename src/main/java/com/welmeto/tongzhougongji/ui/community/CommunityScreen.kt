/*
 * Shows the community square: a list of works filtered by category, a detail view with comments, a
 * publishing panel and a report dialog. CommunityScreen keeps all screen state in remembered
 * MutableStates. It passes those states, with the repository, to suspend helpers that it launches
 * on its coroutine scope. Selecting a work swaps the header, panel, tabs and list for WorkDetail
 * until the work is closed, and changing the active category reruns the load. The publish form
 * appears only when the application's status is "approved", and its audio comes from the system
 * picker or a recording app through readPickedAudio.
 */
package com.welmeto.tongzhougongji.ui.community

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.remote.CommunityWork
import com.welmeto.tongzhougongji.data.remote.PublishingApplication
import com.welmeto.tongzhougongji.ui.theme.brandDarkRed
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.softRed
import com.welmeto.tongzhougongji.ui.theme.textPrimary
import com.welmeto.tongzhougongji.ui.theme.textSecondary
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

// The tabs in order; the value is what the server files a work under, null asks for all works.
private val communityCategories = listOf(
    Category(null, "全部"),
    Category("speech", "演讲"),
    Category("broadcast", "播音"),
    Category("dubbing", "配音"),
    Category("music", "音乐"),
)

/**
 * Every label lambda without state comes from CommunityScreenSlots.
 */
@Composable
fun CommunityScreen(
    repository: AppRepository,
    onOpenAudio: (String) -> Unit,
) {
    // The context is needed both to read a picked file's name, size and type and by
    // publishCommunityWork.
    val context = LocalContext.current
    // Every network action runs on this scope, so it is tied to the screen's place in composition
    // rather than to any one button.
    val scope = rememberCoroutineScope()
    // "" is the 全部 tab, whose Category value is null.
    val activeCategory = remember { mutableStateOf("") }
    // Starts true so the first frame shows the spinner instead of the empty-category text before
    // the first load has run.
    val loading = remember { mutableStateOf(true) }
    // A single flag shared by the encourage, comment, apply, publish and report submit controls,
    // which all disable on it, so one running action blocks the others.
    val busy = remember { mutableStateOf(false) }
    // Shown as a red banner above everything, in both the list and the detail view, until tapped.
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val noticeMessage = remember { mutableStateOf<String?>(null) }
    // Null means no publishing application exists, which applicationStatus turns into the prompt
    // to apply.
    val application = remember { mutableStateOf<PublishingApplication?>(null) }
    val works = remember { mutableStateOf<List<CommunityWork>>(emptyList()) }
    // While this is non-null the screen shows WorkDetail instead of the list.
    val selectedWork = remember { mutableStateOf<CommunityWork?>(null) }
    // While this is non-null ReportDialog is shown; its commentId is null when the work itself is
    // reported.
    val reportTarget = remember { mutableStateOf<ReportTarget?>(null) }
    val showPermissionForm = remember { mutableStateOf(false) }
    val showPublishForm = remember { mutableStateOf(false) }
    // Set by both the file picker and the recording app, and read when publishing; the publish
    // button stays disabled while it is null.
    val pickedAudio = remember { mutableStateOf<PickedAudio?>(null) }

    // The first load, and again whenever a category tab changes the active category.
    LaunchedEffect(activeCategory.value) {
        // The same MutableState objects are handed over, so the helper can write loading, error,
        // application and works directly.
        loadCommunityData(repository, activeCategory, loading, errorMessage, application, works)
    }
    // GetContent returns null when the user backs out, and in that case the earlier pick is kept.
    val pickAudio = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { pickedAudio.value = readPickedAudio(context, it) }
    }
    // The recording app's result is used only when it reports RESULT_OK and carries a content Uri;
    // any other result leaves pickedAudio unchanged.
    val recordAudio = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        result.data?.data?.takeIf { result.resultCode == Activity.RESULT_OK }?.let {
            // The recording goes through the same reader as a picked file, so both paths produce
            // the same PickedAudio shape.
            pickedAudio.value = readPickedAudio(context, it)
        }
    }

    // The whole screen scrolls as one column, so the works are laid out with forEach rather than a
    // lazy list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Tapping a message dismisses it.
        noticeMessage.value?.let { Banner(it, textPrimary) { noticeMessage.value = null } }
        // Notices use primary text and errors use brand red on the same soft background; each can
        // be cleared independently.
        errorMessage.value?.let { Banner(it, brandRed) { errorMessage.value = null } }

        // Read once per composition, so the detail branch and its callbacks all see the same
        // selected work.
        val detail = selectedWork.value
        if (detail != null) {
            // Counts follow the list's entry, which encourageWork and createCommunityComment
            // replace with the server's copy; the comments come from the work loaded by id.
            val current = works.value.find { it.id == detail.id } ?: detail
            // Two copies are passed: work drives the title, counts and playback, while detail
            // supplies the comments and the id used for reports and the draft key.
            WorkDetail(
                work = current,
                detail = detail,
                busy = busy.value,
                onClose = { selectedWork.value = null },
                onEncourage = { scope.launch { encourageWork(repository, current, busy, works, errorMessage) } },
                onPlay = { onOpenAudio(current.audioUrl) },
                onReport = { commentId -> reportTarget.value = ReportTarget(detail.id, commentId) },
                onComment = { content, onSent ->
                    scope.launch {
                        // The error is cleared first so that an error left over from an earlier
                        // action cannot keep the draft from being cleared.
                        errorMessage.value = null
                        // Receives selectedWork and works, so the detail's comments and the list
                        // entry can both be changed by the call.
                        createCommunityComment(
                            repository, detail, content, busy, selectedWork, works, errorMessage,
                        )
                        // The draft is emptied only when the call set no error message, so a
                        // failed send keeps the typed text.
                        if (errorMessage.value == null) onSent()
                    }
                },
            )
        } else {
            // The list view's header row: the title takes the free width and the refresh action
            // sits at the end.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "共创广场",
                    modifier = Modifier.weight(1f).semantics { heading() },
                    color = brandDarkRed,
                    style = MaterialTheme.typography.headlineSmall,
                )
                // Disabled while loading, so a refresh cannot start a second load on top of one
                // already running.
                TextButton(
                    onClick = {
                        scope.launch {
                            // Uses the current activeCategory, so a refresh stays on the selected
                            // tab.
                            reloadCommunityData(repository, activeCategory, loading, errorMessage, application, works)
                        }
                    },
                    enabled = !loading.value,
                    content = CommunityScreenSlots.refreshLabel,
                )
            }
            // The form flags are passed as MutableStates, so the panel opens and closes its own
            // forms, while the submit callbacks go back up to the screen's scope.
            PublishingPanel(
                application = application.value,
                busy = busy.value,
                showPermissionForm = showPermissionForm,
                showPublishForm = showPublishForm,
                pickedAudio = pickedAudio.value,
                onApply = { name, contact ->
                    scope.launch {
                        // Receives showPermissionForm so the call can close the application form.
                        submitPublishingApplication(
                            repository, name, contact, busy, errorMessage, application, showPermissionForm,
                        )
                    }
                },
                onRecord = {
                    runCatching { recordAudio.launch(Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION)) }
                        .onFailure { errorMessage.value = "没有可用的系统录音应用" }
                },
                onPick = { pickAudio.launch("audio/*") },
                onPublish = { title, category, description, audio ->
                    scope.launch {
                        // Receives pickedAudio and showPublishForm so the call can clear the
                        // chosen audio and close the form.
                        publishCommunityWork(
                            repository, title, category, description, audio, busy, errorMessage, context,
                            pickedAudio, showPublishForm, noticeMessage,
                        )
                    }
                },
            )
            // The 全部 tab reports null, and orEmpty turns that into ""; for example, tapping 演讲
            // sets "speech" and then 全部 sets "" again, and each change restarts the LaunchedEffect
            // keyed on activeCategory.
            CategoryTabs(
                active = activeCategory.value,
                onClick = { activeCategory.value = it.orEmpty() },
            )
            // Order matters: the loading case is checked before the empty case, so the first load
            // shows a spinner rather than the no-works text.
            when {
                // A reload that starts with works already present skips the spinner and keeps the
                // old list on screen.
                loading.value && works.value.isEmpty() ->
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = brandRed,
                    )
                // Reached when loading has finished, or when the spinner case did not apply, with
                // no works for this category.
                works.value.isEmpty() -> Text("这个分类还没有作品。", color = textSecondary)
                else -> works.value.forEach { work ->
                    WorkCard(
                        work = work,
                        busy = busy.value,
                        onOpen = {
                            selectedWork.value = work
                            scope.launch { loadSelectedWork(repository, work, busy, selectedWork, errorMessage) }
                        },
                        onEncourage = { scope.launch { encourageWork(repository, work, busy, works, errorMessage) } },
                        onPlay = { onOpenAudio(work.audioUrl) },
                    )
                }
            }
        }
    }

    // Placed outside the scrolling Column, so the dialog appears over either the list or the
    // detail view.
    reportTarget.value?.let { target ->
        ReportDialog(
            target = target,
            busy = busy.value,
            onDismiss = { reportTarget.value = null },
            onSubmit = { reason ->
                scope.launch {
                    reportCommunityWork(
                        repository, target, reason, busy, reportTarget, selectedWork, noticeMessage, errorMessage,
                    )
                }
            },
        )
    }
}

/**
 * The whole banner is the tap target for dismissing the message.
 */
@Composable
private fun Banner(text: String, color: Color, onDismiss: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(softRed)
            .clickable(onClick = onDismiss)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = color,
        fontSize = 14.sp,
    )
}

/**
 * active uses "" for the 全部 tab, matching the screen's activeCategory state.
 */
@Composable
private fun CategoryTabs(active: String, onClick: (String?) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // A null value is compared as "", so the 全部 tab is the active one exactly when active is
        // empty.
        communityCategories.forEach { category ->
            Chip(label = category.label, active = active == category.value.orEmpty(), role = Role.Tab) {
                // Passes the raw value, null included; the caller maps it back to a string.
                onClick(category.value)
            }
        }
    }
}

/**
 * One chip serves both category tabs (Role.Tab) and publish category options (Role.RadioButton),
 * and it exposes active as the selected semantics state.
 */
@Composable
private fun Chip(label: String, active: Boolean, role: Role, onClick: () -> Unit) {
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(if (active) brandRed else paper)
            .clickable(role = role, onClick = onClick)
            .semantics { selected = active }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (active) Color.White else textSecondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The rounded paper card shared by the publishing panel and the two detail sections.
 */
@Composable
private fun Panel(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * Maps the status to a sentence and appends a non-blank review note in full-width brackets. For
 * example, "rejected" with note "N" gives "发布申请未通过。（N）". Any unknown status is shown as its raw
 * text.
 */
private fun applicationStatus(application: PublishingApplication?): String = when (application?.status) {
    // A null application and a null status both land here, and a null application adds no note.
    null -> "发布作品前，请先由监护人或教师提交发布申请。"
    "approved" -> "发布申请已通过，可以发布作品。"
    "pending" -> "发布申请审核中。"
    "rejected" -> "发布申请未通过。"
    else -> "发布申请状态：${application.status}"
} + application?.reviewNote?.takeIf { it.isNotBlank() }?.let { "（$it）" }.orEmpty()

/**
 * Shows the application status, the application form and, for an approved application only, the
 * publish form with its audio choice.
 */
@Composable
private fun PublishingPanel(
    application: PublishingApplication?,
    busy: Boolean,
    showPermissionForm: MutableState<Boolean>,
    showPublishForm: MutableState<Boolean>,
    pickedAudio: PickedAudio?,
    onApply: (String, String) -> Unit,
    onRecord: () -> Unit,
    onPick: () -> Unit,
    onPublish: (String, String, String, PickedAudio) -> Unit,
) {
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = applicationStatus(application),
                modifier = Modifier.weight(1f),
                color = textSecondary,
            )
            // Only with no application, or a rejected one, can the user apply; while an
            // application is pending or approved the button is hidden.
            if (application == null || application.status == "rejected") {
                TextButton(
                    onClick = { showPermissionForm.value = true },
                    content = CommunityScreenSlots.applyLabel,
                )
            }
        }
        // The form stays open until showPermissionForm is reset; the call in
        // submitPublishingApplication receives that flag.
        if (showPermissionForm.value) {
            // Remembered inside the if, so the typed name and contact are dropped whenever the
            // form is hidden and start empty when it reopens.
            var name by remember { mutableStateOf("") }
            var contact by remember { mutableStateOf("") }
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = CommunityScreenSlots.contactNameLabel,
                singleLine = true,
            )
            OutlinedTextField(
                value = contact,
                onValueChange = { contact = it },
                modifier = Modifier.fillMaxWidth(),
                label = CommunityScreenSlots.contactInfoLabel,
                singleLine = true,
            )
            // Both values are sent trimmed, and the button needs non-blank text in each field and
            // no running action.
            Button(
                onClick = { onApply(name.trim(), contact.trim()) },
                enabled = !busy && name.isNotBlank() && contact.isNotBlank(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandRed),
                content = CommunityScreenSlots.submitApplicationLabel,
            )
        }
        // For every status except "approved" the panel ends here, so no publish controls exist for
        // the other states.
        if (application?.status != "approved") return@Panel
        // The label follows the flag, so the same button both opens and collapses the form.
        OutlinedButton(
            onClick = { showPublishForm.value = !showPublishForm.value },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (showPublishForm.value) "收起发布表单" else "发布作品") }
        // Returning before the remembers below drops the title, category and description whenever
        // the form closes, so reopening it starts with empty fields.
        if (!showPublishForm.value) return@Panel
        var title by remember { mutableStateOf("") }
        // Index 1 is the first real category ("speech"), because index 0 is the 全部 entry with a
        // null value.
        var category by remember { mutableStateOf(communityCategories[1].value.orEmpty()) }
        var description by remember { mutableStateOf("") }
        OutlinedTextField(
            value = title,
            onValueChange = { title = it },
            modifier = Modifier.fillMaxWidth(),
            label = CommunityScreenSlots.workTitleLabel,
            singleLine = true,
        )
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            // drop(1) leaves out 全部, so a work is always filed under one concrete category.
            communityCategories.drop(1).forEach { option ->
                Chip(label = option.label, active = category == option.value, role = Role.RadioButton) {
                    // The options come from drop(1), so orEmpty never turns a real value into "".
                    category = option.value.orEmpty()
                }
            }
        }
        OutlinedTextField(
            value = description,
            onValueChange = { description = it },
            modifier = Modifier.fillMaxWidth(),
            label = CommunityScreenSlots.workDescriptionLabel,
        )
        // The record and pick buttons split the row evenly, and whichever result arrives last sets
        // pickedAudio.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = onRecord,
                modifier = Modifier.weight(1f),
                content = CommunityScreenSlots.recordAudioLabel,
            )
            OutlinedButton(
                onClick = onPick,
                modifier = Modifier.weight(1f),
                content = CommunityScreenSlots.pickAudioLabel,
            )
        }
        // Shows the display name that readPickedAudio found, so the user can see which file will
        // be uploaded.
        Text(
            text = pickedAudio?.let { "已选音频：${it.fileName}" } ?: "尚未选择音频",
            color = textSecondary,
            fontSize = 14.sp,
        )
        // Title and description are trimmed, and the description may be empty; the button needs a
        // title and picked audio, and the let skips the call if pickedAudio is null.
        Button(
            onClick = { pickedAudio?.let { onPublish(title.trim(), category, description.trim(), it) } },
            enabled = !busy && title.isNotBlank() && pickedAudio != null,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
            content = CommunityScreenSlots.publishWorkLabel,
        )
    }
}

/**
 * Builds the author, category label and rounded duration line used by both the card and the detail
 * view.
 */
private fun workLine(work: CommunityWork): String {
    // A category missing from the tab list is shown as its raw value instead of a label.
    val category = communityCategories.find { it.value == work.category }?.label ?: work.category
    // roundToInt rounds the seconds to the nearest integer; for example, 12.6 becomes "13 秒".
    return "${work.authorName} · $category · ${work.durationSeconds.roundToInt()} 秒"
}

/**
 * The label and colour both follow encouragedByMe, so the same button shows 已鼓励 in red once the
 * user has encouraged the work.
 */
@Composable
private fun EncourageButton(work: CommunityWork, busy: Boolean, onEncourage: () -> Unit) {
    // Disabled while any action is busy, which keeps repeated taps from sending overlapping
    // requests.
    TextButton(onClick = onEncourage, enabled = !busy) {
        Text(
            text = "${if (work.encouragedByMe) "已鼓励" else "鼓励"} ${work.encouragementCount}",
            color = if (work.encouragedByMe) brandRed else textSecondary,
        )
    }
}

/**
 * The whole card opens the detail view, while the encourage and play buttons inside it handle
 * their own taps.
 */
@Composable
private fun WorkCard(
    work: CommunityWork,
    busy: Boolean,
    onOpen: () -> Unit,
    onEncourage: () -> Unit,
    onPlay: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(paper)
            .clickable(onClick = onOpen)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(work.title, color = textPrimary, fontWeight = FontWeight.Bold)
        Text(workLine(work), color = textSecondary, fontSize = 13.sp)
        // Cards clip the description to two lines with an ellipsis; the detail view shows it in
        // full.
        if (work.description.isNotBlank()) {
            Text(work.description, color = textSecondary, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            EncourageButton(work, busy, onEncourage)
            Text("评论 ${work.commentCount}", modifier = Modifier.weight(1f), color = textSecondary)
            TextButton(
                onClick = onPlay,
                content = CommunityScreenSlots.playWorkLabel,
            )
        }
    }
}

/**
 * Renders two panels: the work's header with its actions, and its comments with a draft field and
 * a send button.
 */
@Composable
private fun WorkDetail(
    work: CommunityWork,
    detail: CommunityWork,
    busy: Boolean,
    onClose: () -> Unit,
    onEncourage: () -> Unit,
    onPlay: () -> Unit,
    onReport: (String?) -> Unit,
    onComment: (String, () -> Unit) -> Unit,
) {
    // Keyed on the work id, so opening a different work starts with an empty draft.
    var draft by remember(detail.id) { mutableStateOf("") }
    Panel {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = work.title,
                modifier = Modifier.weight(1f).semantics { heading() },
                color = brandDarkRed,
                style = MaterialTheme.typography.titleLarge,
            )
            TextButton(
                onClick = onClose,
                content = CommunityScreenSlots.closeLabel,
            )
        }
        Text(workLine(work), color = textSecondary, fontSize = 13.sp)
        if (work.description.isNotBlank()) Text(work.description, color = textPrimary)
        // A review note appears only when it is not blank.
        if (work.reviewNote.isNotBlank()) Text("审核说明：${work.reviewNote}", color = textSecondary)
        Row(verticalAlignment = Alignment.CenterVertically) {
            EncourageButton(work, busy, onEncourage)
            Button(
                onClick = onPlay,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = brandRed),
                content = CommunityScreenSlots.playWorkDetailLabel,
            )
            // null tells onReport that the work itself, not one of its comments, is reported.
            TextButton(
                onClick = { onReport(null) },
                content = CommunityScreenSlots.reportWorkLabel,
            )
        }
    }
    Panel {
        // The count comes from work (the list copy), while the comments listed below come from
        // detail.
        Text("评论 ${work.commentCount}", color = textPrimary, fontWeight = FontWeight.Bold)
        // The empty text is shown only when detail has no comments, whatever the count says.
        if (detail.comments.isEmpty()) Text("还没有评论。", color = textSecondary)
        detail.comments.forEach { comment ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(comment.authorName, color = textSecondary, fontSize = 13.sp)
                    Text(comment.content, color = textPrimary)
                }
                // Each comment's own id goes to onReport, which builds the ReportTarget from it.
                TextButton(
                    onClick = { onReport(comment.id) },
                    content = CommunityScreenSlots.reportCommentLabel,
                )
            }
        }
        // Multi-line, unlike the title fields, so longer comments can be typed.
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier.fillMaxWidth(),
            label = CommunityScreenSlots.commentDraftLabel,
        )
        // The draft is sent trimmed, and the callback given to onComment clears it only when the
        // send succeeds.
        Button(
            onClick = { onComment(draft.trim()) { draft = "" } },
            enabled = !busy && draft.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
            content = CommunityScreenSlots.sendCommentLabel,
        )
    }
}

/**
 * Collects a reason and submits it trimmed; the title says whether a work or a comment is being
 * reported.
 */
@Composable
private fun ReportDialog(
    target: ReportTarget,
    busy: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Keyed on the target, so reporting something else starts with an empty reason.
    var reason by remember(target) { mutableStateOf("") }
    // An empty reason is not sent: the submit action stays disabled until there is text.
    val canSubmit = !busy && reason.isNotBlank()
    // Dismissing by tapping outside or by cancel only calls onDismiss, which clears reportTarget.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (target.commentId == null) "举报作品" else "举报评论") },
        text = {
            OutlinedTextField(
                value = reason,
                onValueChange = { reason = it },
                modifier = Modifier.fillMaxWidth(),
                label = CommunityScreenSlots.reportReasonLabel,
            )
        },
        confirmButton = {
            // The label lambda has no RowScope, so the action is a clickable box around it.
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable(enabled = canSubmit, role = Role.Button) { onSubmit(reason.trim()) }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                // Invoked as a plain composable inside the Box, because the slot lambda takes no
                // RowScope.
                CommunityScreenSlots.submitReportLabel()
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                content = CommunityScreenSlots.cancelLabel,
            )
        },
    )
}

/**
 * Name and size come from the provider's OpenableColumns where it gives them; an unknown size is
 * -1, which the upload leaves unchecked.
 */
private fun readPickedAudio(context: Context, uri: Uri): PickedAudio {
    // The Uri's last path segment, or "audio", stays as the name when the provider gives no
    // display name.
    var fileName = uri.lastPathSegment ?: "audio"
    // Stays -1 when the provider reports no size.
    var sizeBytes = -1L
    // The query can return null, and the cursor can be empty; in both cases the defaults above are
    // kept.
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            // getColumnIndex returns -1 for a column the provider lacks, which the >= 0 checks
            // below skip.
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            // A null cell is also skipped, so a row that lacks a display name keeps the fallback
            // name.
            if (nameIndex >= 0 && !cursor.isNull(nameIndex)) fileName = cursor.getString(nameIndex)
            // A size of 0 is a real value here; only a missing or null size leaves -1.
            if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) sizeBytes = cursor.getLong(sizeIndex)
        }
    }
    return PickedAudio(uri, fileName, context.contentResolver.getType(uri) ?: "audio/*", sizeBytes)
}
