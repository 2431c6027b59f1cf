/*
 * Validity rule used when encoding and decoding JSON: id, name and teacher must be non-blank, the
 * category must be known and progress must lie between 0 and 100.
 */
package com.welmeto.tongzhougongji.data.course

fun requireValidCourses(courses: List<Course>) {
    // An empty list passes.
    require(courses.all(Course::isValid)) { "Course data is invalid." }
}

fun Course.isValid(): Boolean {
    return id.isNotBlank() &&
        name.isNotBlank() &&
        teacher.isNotBlank() &&
        category in SupportedCourseCategories &&
        progress in 0..100
}

private val SupportedCourseCategories = setOf("speech", "broadcast", "dubbing", "music")
