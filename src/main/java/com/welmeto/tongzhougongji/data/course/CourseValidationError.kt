/*
 * One import problem tied to a CSV row number.
 */
package com.welmeto.tongzhougongji.data.course

data class CourseValidationError(
    val row: Int,
    val message: String,
)
