/*
 * Turns a selected file's decoded text into the next import UI state. It rejects non-CSV
 * candidates, parses the text, validates the records, and returns either an Error or a Preview
 * holding valid courses and row errors.
 */
package com.welmeto.tongzhougongji.ui.courseimport

import com.welmeto.tongzhougongji.data.course.CourseCsvParser
import com.welmeto.tongzhougongji.data.course.CourseImportValidator

internal class CourseImportProcessor(
    private val parser: CourseCsvParser = CourseCsvParser(),
    private val validator: CourseImportValidator = CourseImportValidator(),
) {
    fun process(
        file: SelectedCourseFile,
        text: String,
    ): CourseImportUiState {
        if (!file.isSupportedCsvCandidate()) {
            return CourseImportUiState.Error("请选择 CSV 格式的课程文件")
        }
        val records = try {
            parser.parse(text)
        } catch (error: IllegalArgumentException) {
            return CourseImportUiState.Error(error.message ?: "CSV 格式无法识别")
        }
        val validation = validator.validate(records)
        // Errors on row 1 fail the whole import and are joined with a full-width semicolon. Errors
        // on other rows stay in the preview.
        val headerError = validation.errors.filter { error -> error.row == 1 }
        if (headerError.isNotEmpty()) {
            return CourseImportUiState.Error(headerError.joinToString("；") { it.message })
        }
        return CourseImportUiState.Preview(
            file = file,
            total = validation.total,
            validCourses = validation.validCourses,
            errors = validation.errors,
        )
    }
}
