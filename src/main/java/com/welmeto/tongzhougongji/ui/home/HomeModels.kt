/*
 * Supplies the fixed quick actions and today's task list for the home screen, plus the rule for
 * picking the course to resume.
 */
package com.welmeto.tongzhougongji.ui.home

import com.welmeto.tongzhougongji.data.course.Course
import com.welmeto.tongzhougongji.navigation.AppTab

val HomeQuickActions = listOf(
    HomeQuickAction("开始AI练习", "朗读、演讲、配音训练", AppTab.Training, highlighted = true),
    HomeQuickAction("同伴共创", "听作品、送鼓励、一起表达", AppTab.Community),
    HomeQuickAction("成长报告", "能力画像与练习记录", AppTab.Growth),
)

val HomeTodayTasks = listOf(
    HomeTask("09:00", "播音朗读训练", "练习停顿、重音与语速控制", "已同步"),
    HomeTask("15:30", "AI课后陪练", "完成一段 60 秒朗读录音", "待完成"),
    HomeTask("20:00", "老师点评复盘", "查看本周表达训练建议", "建议查看"),
)

// Prefers a course that has been started but not finished, otherwise the first course.
fun selectContinueCourse(courses: List<Course>): Course? {
    if (courses.isEmpty()) return null
    // With progresses 0, 100 and 45 the 45 course is picked; with only 0 and 100, the first course
    // is returned.
    return courses.firstOrNull { it.progress in 1..99 } ?: courses.first()
}
