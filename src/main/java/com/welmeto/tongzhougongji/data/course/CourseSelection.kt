/*
 * Picks the course to show and filters courses by category.
 */
package com.welmeto.tongzhougongji.data.course

fun resolveSelectedCourse(courses: List<Course>, selectedCourseId: String?): Course? {
    // Falls back to the first course when the id is null or unmatched; returns null only for an
    // empty list.
    return courses.firstOrNull { it.id == selectedCourseId } ?: courses.firstOrNull()
}

fun filterCourses(courses: List<Course>, category: String): List<Course> {
    // The value "all" skips filtering.
    return if (category == "all") courses else courses.filter { it.category == category }
}
