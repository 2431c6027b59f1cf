/*
 * Renders the course tab as either a scrollable list of course cards or a single course's detail
 * view, and reports user actions back to the caller through callbacks. CourseScreen holds the only
 * local state (active category key, selected course id, detail flag) and passes plain values and
 * lambdas down to the private composables below. Tapping a card sets the selection and switches to
 * the detail view, and the back button switches back to the list. Loading, refreshing, error text
 * and the id of the course being updated all come from the caller, so this screen never fetches or
 * changes course data itself.
 */
package com.welmeto.tongzhougongji.ui.course

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welmeto.tongzhougongji.data.course.Course
import com.welmeto.tongzhougongji.data.course.courseCategories
import com.welmeto.tongzhougongji.data.course.filterCourses
import com.welmeto.tongzhougongji.data.course.resolveSelectedCourse
import com.welmeto.tongzhougongji.ui.theme.TongZhouGongJiTheme
import com.welmeto.tongzhougongji.ui.theme.brandDarkRed
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.softRed
import com.welmeto.tongzhougongji.ui.theme.textPrimary
import com.welmeto.tongzhougongji.ui.theme.textSecondary
import com.welmeto.tongzhougongji.ui.theme.warmOutline

@Composable
fun CourseScreen(
    courses: List<Course>,
    loading: Boolean = false,
    refreshing: Boolean = false,
    errorMessage: String? = null,
    onRefresh: () -> Unit = {},
    onImportClick: () -> Unit = {},
    onPlayCourse: (Course) -> Unit = {},
    onCompleteCourse: (Course) -> Unit = {},
    updatingCourseId: String? = null,
    initialSelectedCourseId: String? = null,
) {
    // The key starts as "all", and CategoryTabs marks a tab active when its category.value equals
    // this key; it is held with plain remember, so it resets when the screen is recreated.
    var activeCategory by remember { mutableStateOf("all") }
    var selectedCourseId by remember { mutableStateOf(initialSelectedCourseId) }
    // rememberSaveable lets the detail flag outlive recreation, unlike the two values above. It
    // starts true only when the caller asked for a specific course.
    var showDetail by rememberSaveable { mutableStateOf(initialSelectedCourseId != null) }
    // Both values are recomputed on every recomposition from the current inputs, so a new courses
    // list or category updates them without extra state.
    val selectedCourse = resolveSelectedCourse(courses, selectedCourseId)
    val visibleCourses = filterCourses(courses, activeCategory)

    // Prefer the requested course, otherwise keep the current selection while it still exists.
    // Runs again when the list's ids change, such as when the server list replaces the offline one.
    LaunchedEffect(initialSelectedCourseId, courses.map { it.id }) {
        // Example: with ids [a, b], a requested "b" and a current "a", the selection becomes "b";
        // with a requested "x" it keeps "a"; if neither id is present it becomes null.
        selectedCourseId =
            initialSelectedCourseId?.takeIf { requested -> courses.any { it.id == requested } }
                ?: selectedCourseId?.takeIf { current -> courses.any { it.id == current } }
        // The detail view is only forced open when the requested id is really in the list.
        // Otherwise showDetail stays as it was, so a stale request cannot open an empty detail
        // view.
        if (initialSelectedCourseId != null && courses.any { it.id == initialSelectedCourseId }) {
            showDetail = true
        }
    }

    // Both conditions are needed. If the selected id drops out of the list while showDetail is
    // still true, selectedCourse resolves to null and the list is drawn instead.
    if (showDetail && selectedCourse != null) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBackground)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The 48dp minimum height keeps the back control a usable touch target even though it
            // only holds one line of text.
            TextButton(onClick = { showDetail = false }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text("← 返回课程列表")
            }
            CourseDetail(
                course = selectedCourse,
                updating = updatingCourseId == selectedCourse.id,
                onPlay = { onPlayCourse(selectedCourse) },
                onComplete = { onCompleteCourse(selectedCourse) },
            )
        }
        // The early return skips the list layout entirely, so the list and the detail view are
        // never composed together.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Sync status, category tabs and the section header are drawn above the branch below, so
        // they stay visible while loading and when no course is shown.
        CourseSyncStatus(
            refreshing = refreshing,
            errorMessage = errorMessage,
            onRefresh = onRefresh,
        )
        CategoryTabs(activeCategory = activeCategory, onCategoryClick = { activeCategory = it })
        SectionHeader(
            title = "全部课程",
            actionText = "离线备用",
            showImport = true,
            onImportClick = onImportClick,
        )

        // The order of the branches matters. Loading wins even when cached courses exist, and an
        // empty source list (which offers import) is checked before an empty filter result (which
        // only asks for another category).
        when {
            loading -> CourseLoading()
            courses.isEmpty() -> EmptyCourses(onImportClick = onImportClick)
            visibleCourses.isEmpty() -> CategoryEmpty()
            else -> {
                visibleCourses.forEach { course ->
                    CourseCard(
                        course = course,
                        isSelected = selectedCourse?.id == course.id,
                        onClick = {
                            selectedCourseId = course.id
                            showDetail = true
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun CourseSyncStatus(refreshing: Boolean, errorMessage: String?, onRefresh: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (errorMessage == null) paper else softRed)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = when {
                refreshing -> "正在同步云端课程…"
                // The caller's error text is shown first, followed by a note that offline courses
                // are being displayed.
                errorMessage != null -> "$errorMessage，当前显示离线课程。"
                else -> "课程与学习进度已连接云端"
            },
            modifier = Modifier.weight(1f),
            color = if (errorMessage == null) textSecondary else brandRed,
            fontSize = 13.sp,
        )
        Button(
            onClick = onRefresh,
            enabled = !refreshing,
            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
        ) { Text("刷新") }
    }
}

@Composable
private fun CourseLoading() {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = brandRed)
        Text("正在加载课程…", color = textSecondary, fontSize = 14.sp)
    }
}

@Composable
private fun CategoryTabs(activeCategory: String, onCategoryClick: (String) -> Unit) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Top,
    ) {
        courseCategories.forEach { category ->
            val active = activeCategory == category.value
            Box(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (active) brandRed else paper)
                    .clickable(role = Role.Tab) { onCategoryClick(category.value) }
                    .semantics { selected = active }
                    .padding(horizontal = 16.dp, vertical = 10.dp)
                    .heightIn(min = 48.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = category.label,
                    color = if (active) Color.White else textSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

@Composable
private fun SectionHeader(
    title: String,
    actionText: String,
    showImport: Boolean = false,
    onImportClick: () -> Unit = {},
) {
    // The title takes weight(1f), which pushes the action text, and the import button when
    // present, to the end of the row.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = title,
            color = textPrimary,
            style = MaterialTheme.typography.titleLarge,
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
        )
        // With showImport the action text is padded away from the import button. Without it, only
        // the plain action text is drawn.
        if (showImport) {
            Text(
                actionText,
                modifier = Modifier.padding(end = 10.dp),
                color = brandRed,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Button(onClick = onImportClick, colors = ButtonDefaults.buttonColors(containerColor = brandRed)) {
                Text("导入课程")
            }
        } else {
            Text(actionText, color = brandRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun CourseCard(course: Course, isSelected: Boolean, onClick: () -> Unit) {
    // The selected card gets a half-transparent brand border and a soft red fill. Other cards use
    // the neutral outline on paper.
    val borderColor = if (isSelected) brandRed.copy(alpha = 0.45f) else warmOutline
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(17.dp))
            .background(if (isSelected) softRed else paper)
            .border(1.dp, borderColor, RoundedCornerShape(17.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { selected = isSelected }
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(
                    course.name,
                    color = brandDarkRed,
                    fontSize = 17.sp,
                    lineHeight = 22.sp,
                    fontWeight = FontWeight.Black,
                )
                Text(
                    "${course.teacher} · ${course.level.ifBlank { "未设置" }}课程",
                    modifier = Modifier.padding(top = 5.dp),
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
            Text("${course.progress}%", color = brandRed, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
        Text(
            course.desc,
            color = textSecondary,
            fontSize = 13.sp,
            lineHeight = 22.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        ProgressTrack(course.progress)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FocusTags(focus: List<String>) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        focus.forEach { tag ->
            Text(
                tag,
                modifier = Modifier.clip(RoundedCornerShape(50)).background(softRed).padding(horizontal = 8.dp, vertical = 5.dp),
                color = brandRed,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

@Composable
private fun ProgressTrack(progress: Int) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(50))
            .background(softRed)
            .semantics {
                // The description and the range info use the raw progress value, so screen readers
                // hear the number shown on the card.
                contentDescription = "学习进度 ${progress}%"
                progressBarRangeInfo = ProgressBarRangeInfo(progress.toFloat(), 0f..100f)
            },
    ) {
        Box(
            Modifier
                .fillMaxWidth(progress.coerceIn(0, 100) / 100f)
                .height(8.dp)
                .clip(RoundedCornerShape(50))
                .background(brandRed),
        )
    }
}

@Composable
private fun CourseDetail(
    course: Course,
    updating: Boolean,
    onPlay: () -> Unit,
    onComplete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(paper)
            .border(1.dp, warmOutline, RoundedCornerShape(18.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        Text(course.name, color = brandDarkRed, fontSize = 22.sp, lineHeight = 29.sp, fontWeight = FontWeight.Black)
        Text(
            "${course.teacher} · ${course.level.ifBlank { "基础" }}",
            color = textSecondary,
            fontSize = 13.sp,
        )
        Text(course.desc, color = textPrimary, fontSize = 14.sp, lineHeight = 23.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("学习进度", color = textSecondary, fontSize = 12.sp)
            Text("${course.progress}%", color = brandRed, fontSize = 14.sp, fontWeight = FontWeight.Black)
        }
        ProgressTrack(course.progress)
        Text("学习重点", color = brandDarkRed, fontSize = 15.sp, fontWeight = FontWeight.Black)
        FocusTags(course.focus)
        // The play button only appears when videoUrl is non-null; otherwise a notice says the
        // video has not been uploaded.
        if (course.videoUrl != null) {
            Button(
                onClick = onPlay,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandRed),
            ) {
                Text("进入课程播放")
            }
        } else {
            Text(
                "该课程暂未上传视频",
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(softRed)
                    .padding(13.dp),
                color = textSecondary,
                fontSize = 13.sp,
            )
        }
        // Completing is only offered for synced courses below 100%. Example: a synced course at
        // 100, or any unsynced course, shows no complete button.
        if (course.synced && course.progress < 100) {
            OutlinedButton(
                onClick = onComplete,
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !updating,
            ) {
                // While updating, the button is disabled and shows a spinner instead of its label,
                // so completion cannot be sent twice.
                if (updating) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                else Text("标记课程已完成", color = brandRed, fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable private fun CategoryEmpty() = EmptyPanel("该分类暂无课程", "请选择其他课程分类查看。")
/**
 * Unlike CategoryEmpty, this panel passes an import button through the extra slot, because an
 * empty source list can only be fixed by importing a CSV course table.
 */
@Composable private fun EmptyCourses(onImportClick: () -> Unit) = EmptyPanel(
    title = "暂无课程",
    desc = "可以导入 CSV 课程表开始学习。",
    extra = { Button(onImportClick, Modifier.padding(top = 14.dp), colors = ButtonDefaults.buttonColors(containerColor = brandRed)) { Text("导入课程") } },
)

@Composable
private fun EmptyPanel(title: String, desc: String, extra: @Composable () -> Unit = {}) =
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(17.dp))
            .background(paper)
            .border(1.dp, warmOutline, RoundedCornerShape(17.dp))
            .padding(27.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) { Text(title, color = brandDarkRed, fontSize = 18.sp, fontWeight = FontWeight.Black); Text(desc, Modifier.padding(top = 7.dp), color = textSecondary, fontSize = 13.sp, lineHeight = 22.sp); extra() }

@Preview(showBackground = true)
@Composable
private fun CourseScreenPreview() { TongZhouGongJiTheme { CourseScreen(sampleCourses, initialSelectedCourseId = "customization") } }
