/*
 * Builds the home screen as a scrolling list of cards: a greeting based on the time of day, a card
 * for continuing a course, a practice prompt and a next-task row. HomeScreen picks one course with
 * selectContinueCourse and passes it to ContinueCourseCard. That card switches to an empty state
 * when the course is null. No button navigates by itself; each one raises a callback carrying
 * either an AppTab or the chosen course, and the caller acts on it. HomeProgress draws the course
 * percentage as a filled bar and reports the same value to accessibility services.
 */
package com.welmeto.tongzhougongji.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.welmeto.tongzhougongji.data.course.Course
import com.welmeto.tongzhougongji.navigation.AppTab
import com.welmeto.tongzhougongji.ui.theme.brandDarkRed
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.softRed
import com.welmeto.tongzhougongji.ui.theme.textPrimary
import com.welmeto.tongzhougongji.ui.theme.textSecondary
import com.welmeto.tongzhougongji.ui.theme.TongZhouGongJiTheme

import java.util.Calendar

@Composable
fun HomeScreen(
    displayName: String = "小舟",
    courses: List<Course> = emptyList(),
    onOpenTab: (AppTab) -> Unit = {},
    onContinueCourse: (Course) -> Unit = {},
) {
    // This is recomputed from the courses list on every recomposition and may be null, which sends
    // ContinueCourseCard down its empty-state branch.
    val course = selectContinueCourse(courses)
    // Only four fixed items are shown. The bottom padding of 24dp is larger than the 16dp on the
    // other sides.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(pageBackground),
        contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The hour comes from Calendar at composition time, in the device's default time
                // zone, and is read again only when this recomposes. A screen composed at 11:59
                // keeps showing 早上好 until it recomposes.
                Text(
                    text = "${greetingForHour(Calendar.getInstance().get(Calendar.HOUR_OF_DAY))}，$displayName",
                    modifier = Modifier.semantics { heading() },
                    color = brandDarkRed,
                    style = MaterialTheme.typography.headlineSmall,
                )
                Text(
                    text = "今天从一项清楚的小任务开始。",
                    color = textSecondary,
                )
            }
        }
        item {
            // The null check means onContinueCourse never receives null. The lambda captures the
            // course chosen during this composition.
            ContinueCourseCard(
                course = course,
                onContinue = { if (course != null) onContinueCourse(course) },
                onBrowseCourses = { onOpenTab(AppTab.Course) },
            )
        }
        item {
            StartPracticeCard(onStart = { onOpenTab(AppTab.Training) })
        }
        item {
            NextTaskCard(onViewAll = { onOpenTab(AppTab.Course) })
        }
    }
}

/**
 * Hours 5 to 11 give the morning greeting and 12 to 17 the afternoon one. Everything else gives
 * 晚上好, including 0 to 4, 18 to 23 and out-of-range values such as -1 or 24. For example, 17 gives
 * 下午好 and 18 gives 晚上好.
 */
fun greetingForHour(hour: Int): String = when (hour) {
    in 5..11 -> "早上好"
    in 12..17 -> "下午好"
    else -> "晚上好"
}

@Composable
private fun ContinueCourseCard(
    course: Course?,
    onContinue: () -> Unit,
    onBrowseCourses: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Because of weight(1f), the title takes all the width the TextButton leaves, which
            // pushes the button to the end of the row.
            Text(
                text = "继续学习",
                modifier = Modifier.weight(1f).semantics { heading() },
                color = textPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
            TextButton(
                onClick = onBrowseCourses,
                modifier = Modifier.heightIn(min = 48.dp),
                content = HomeScreenSlots.allCoursesLabel,
            )
        }
        if (course == null) {
            Text(
                text = "课程正在准备中",
                color = textSecondary,
            )
            // In the empty state this wide button calls onBrowseCourses too, so both buttons in
            // the card lead to the Course tab.
            Button(
                onClick = onBrowseCourses,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandRed),
                content = HomeScreenSlots.browseCoursesLabel,
            )
            // Returning early ends the Column content here. Everything below therefore runs only
            // with a non-null course, and the compiler smart-casts course to non-null.
            return@Column
        }
        Text(
            text = course.name,
            color = brandDarkRed,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        // A level that is empty or only whitespace is shown as 基础; the teacher is shown as given.
        Text(
            text = "${course.teacher} · ${course.level.ifBlank { "基础" }}",
            color = textSecondary,
        )
        HomeProgress(progress = course.progress)
        Button(
            onClick = onContinue,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
        ) {
            // A progress of 0 or below shows 开始课程, and 1 or above shows 继续课程.
            Text(text = if (course.progress > 0) "继续课程" else "开始课程")
        }
    }
}

/**
 * This card holds no state. Its one button forwards to onStart, which HomeScreen maps to the
 * Training tab.
 */
@Composable
private fun StartPracticeCard(onStart: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = "开始今日练习",
            modifier = Modifier.semantics { heading() },
            color = textPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = "朗读一段短文，获得发音和流畅度建议。",
            color = textSecondary,
        )
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
            content = HomeScreenSlots.startPracticeLabel,
        )
    }
}

@Composable
private fun NextTaskCard(onViewAll: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                text = "下一项任务",
                color = textPrimary,
                fontWeight = FontWeight.Bold,
            )
            // When firstOrNull yields null, the row falls back to the fixed text 完成一节课程.
            Text(
                text = HomeTodayTasks.firstOrNull()?.title ?: "完成一节课程",
                color = textSecondary,
            )
        }
        // This button opens the Course tab, the same tab the browse buttons in ContinueCourseCard
        // open.
        TextButton(
            onClick = onViewAll,
            modifier = Modifier.heightIn(min = 48.dp),
            content = HomeScreenSlots.viewAllLabel,
        )
    }
}

@Composable
private fun HomeProgress(progress: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            Text(
                text = "学习进度",
                color = textSecondary,
            )
            // The label shows progress exactly as passed in, without the clamping the bar applies
            // below.
            Text(
                text = "$progress%",
                color = brandRed,
                fontWeight = FontWeight.Bold,
            )
        }
        // The outer Box is the full-width track. RoundedCornerShape(50) is 50 percent of the size,
        // which gives rounded pill ends at a height of 9dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(9.dp)
                .background(softRed, RoundedCornerShape(50))
                .semantics {
                    contentDescription = "学习进度 $progress%"
                    // Accessibility services get a range of 0 to 100 with the value as a float, so
                    // a progress of 35 is reported as 35f of 100.
                    progressBarRangeInfo = ProgressBarRangeInfo(progress.toFloat(), 0f..100f)
                },
        ) {
            // The fill width is progress clamped to 0..100 and divided by 100. For example, 35
            // fills 0.35 of the track, 150 fills all of it and -5 leaves it empty.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress.coerceIn(0, 100) / 100f)
                    .height(9.dp)
                    .background(brandRed, RoundedCornerShape(50)),
            )
        }
    }
}

@Preview
@Composable
private fun HomeScreenPreview() {
    // HomeScreen's defaults, an empty course list, preview the "no course" layout of the card.
    TongZhouGongJiTheme(content = HomeScreenSlots.defaultHomeScreen)
}
