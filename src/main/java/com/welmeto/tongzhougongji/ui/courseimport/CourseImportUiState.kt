/*
 * States of the course import screen. Error and Preview are the two results CourseImportProcessor
 * produces. Saving keeps the Preview it started from, and Preview carries an optional saveError
 * that defaults to null.
 */
package com.welmeto.tongzhougongji.ui.courseimport

import com.welmeto.tongzhougongji.data.course.Course
import com.welmeto.tongzhougongji.data.course.CourseValidationError

internal sealed interface CourseImportUiState {
    data object Idle : CourseImportUiState
    data object Loading : CourseImportUiState
    data class Preview(
        val file: SelectedCourseFile,
        val total: Int,
        val validCourses: List<Course>,
        val errors: List<CourseValidationError>,
        val saveError: String? = null,
    ) : CourseImportUiState

    data class Error(val message: String) : CourseImportUiState
    data class Saving(val preview: Preview) : CourseImportUiState
}
