package com.welmeto.tongzhougongji.data.course

data class CourseCategory(val value: String, val label: String)

/**
 * The category tabs in order; "all" is the filter keyword that filterCourses passes through.
 */
val courseCategories = listOf(
    CourseCategory("all", "全部"),
    CourseCategory("speech", "演讲"),
    CourseCategory("broadcast", "播音"),
    CourseCategory("dubbing", "配音"),
    CourseCategory("music", "音乐"),
)
