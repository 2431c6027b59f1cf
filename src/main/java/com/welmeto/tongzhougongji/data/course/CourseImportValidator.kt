/*
 * Turns parsed CSV rows into Course objects for import, collecting errors instead of throwing.
 * validate first checks the trimmed header line, and any header error ends the run with no
 * courses. Otherwise each row is checked for field count and then for required values. Each row
 * that passes becomes a course whose id shares one batch id drawn for this call.
 */
package com.welmeto.tongzhougongji.data.course

import java.util.UUID

/**
 * batchIdFactory is called once per validate call that passes the header checks; the default gives
 * a random UUID string, and passing a fixed function makes the ids predictable.
 */
class CourseImportValidator(private val batchIdFactory: () -> String = { UUID.randomUUID().toString() }) {
    fun validate(parsedCsv: ParsedCsv): CourseValidationResult {
        val headers = parsedCsv.headers.map { it.trim() }
        val headerErrors = validateHeaders(headers)
        // After a header error, total still counts every row even though no row was checked.
        if (headerErrors.isNotEmpty()) {
            return CourseValidationResult(
                validCourses = emptyList(),
                errors = headerErrors,
                total = parsedCsv.rows.size,
            )
        }

        val batchId = batchIdFactory()
        val validCourses = mutableListOf<Course>()
        val errors = mutableListOf<CourseValidationError>()
        parsedCsv.rows.forEach { row ->
            if (row.values.size != headers.size) {
                errors += CourseValidationError(row.row, "字段数量应为 ${headers.size}，实际为 ${row.values.size}")
                return@forEach
            }
            val values = row.values.map { it.trim() }
            // Keys are the trimmed headers, so extra columns pass through unused. The getValue
            // calls below cannot fail because header validation has already ensured each required
            // name appears exactly once.
            val record = headers.zip(values).toMap()
            val rowValidationErrors = validateRequiredValues(record)
            if (rowValidationErrors.isNotEmpty()) {
                // All messages for a row are reported together, each tagged with that row's
                // number.
                errors += rowValidationErrors.map { message -> CourseValidationError(row.row, message) }
                return@forEach
            }

            // Ids take the form import-<batchId>-<row>. Focus splits on '|' and drops blank parts,
            // so "a| |b " becomes [a, b]. Progress starts at 0.
            validCourses += Course(
                id = "import-$batchId-${row.row}",
                name = record.getValue("name"),
                category = record.getValue("category"),
                teacher = record.getValue("teacher"),
                level = record.getValue("level"),
                desc = record.getValue("desc"),
                focus = record.getValue("focus")
                    .split('|')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() },
                progress = 0,
            )
        }

        return CourseValidationResult(validCourses, errors, parsedCsv.rows.size)
    }

    private fun validateHeaders(headers: List<String>): List<CourseValidationError> {
        val errors = mutableListOf<CourseValidationError>()
        // Header errors use row 1. An empty or all-blank header line adds this error, and the loop
        // below then also reports each required field as missing.
        if (headers.isEmpty() || headers.all(String::isEmpty)) {
            errors += CourseValidationError(1, "缺少 CSV 表头")
        }
        RequiredHeaders.forEach { requiredHeader ->
            val occurrences = headers.count { it == requiredHeader }
            // Each required header must occur exactly once; a missing header and a duplicate get
            // different messages.
            when (occurrences) {
                1 -> Unit
                0 -> errors += CourseValidationError(1, "缺少 $requiredHeader 字段")
                else -> errors += CourseValidationError(1, "表头字段重复：$requiredHeader")
            }
        }
        return errors
    }

    private fun validateRequiredValues(record: Map<String, String>): List<String> {
        val messages = mutableListOf<String>()
        // Only name, category and teacher are checked here; level, desc and focus may be empty.
        if (record.getValue("name").isEmpty()) messages += "课程名称不能为空"
        val category = record.getValue("category")
        if (category.isEmpty()) {
            messages += "课程分类不能为空"
        } else if (category !in SupportedCategories) {
            messages += "未知课程分类 $category"
        }
        if (record.getValue("teacher").isEmpty()) messages += "授课教师不能为空"
        return messages
    }

    private companion object {
        val RequiredHeaders = listOf("name", "category", "teacher", "level", "desc", "focus")
        /**
         * These match SupportedCourseCategories in CourseValidator.kt. A category added to one set
         * but not the other would pass import and then fail requireValidCourses.
         */
        val SupportedCategories = setOf("speech", "broadcast", "dubbing", "music")
    }
}
