/*
 * Outcome of one import: accepted courses, problems and input row count.
 */
package com.welmeto.tongzhougongji.data.course

data class CourseValidationResult(
    val validCourses: List<Course>,
    val errors: List<CourseValidationError>,
    val total: Int,
)
