/*
 * Reads a course file picked through a content URI. read first gathers the display name, size and
 * MIME type, then loads every byte into memory and decodes them as UTF-8, returning both together.
 * The metadata lookup is best effort, so failures there leave fields null. A stream that cannot be
 * opened throws CourseFileReadException instead.
 */
package com.welmeto.tongzhougongji.ui.courseimport

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import com.welmeto.tongzhougongji.data.course.CourseFileReadException
import com.welmeto.tongzhougongji.data.course.decodeCourseFileUtf8

internal class CourseFileReader(
    private val contentResolver: ContentResolver,
) {
    fun read(uri: Uri): ReadCourseFile {
        val metadata = readMetadata(uri)
        // A null stream from openInputStream becomes CourseFileReadException, and use closes the
        // stream even if readBytes throws.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw CourseFileReadException("课程文件读取失败，请重新选择")
        return ReadCourseFile(
            metadata = metadata,
            text = decodeCourseFileUtf8(bytes),
        )
    }

    private fun readMetadata(uri: Uri): SelectedCourseFile {
        var displayName: String? = null
        var sizeBytes: Long? = null

        // runCatching swallows any failure of the query and leaves both values null.
        runCatching {
            contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    // getColumnIndex gives -1 for an absent column, so the guard skips it as well
                    // as SQL NULL cells.
                    displayName = nameIndex.takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let(cursor::getString)
                    sizeBytes = sizeIndex.takeIf { it >= 0 && !cursor.isNull(it) }
                        ?.let(cursor::getLong)
                }
            }
        }

        // Blank names and negative sizes become null. Failures from getType also become null.
        return SelectedCourseFile(
            displayName = displayName?.takeIf { it.isNotBlank() },
            sizeBytes = sizeBytes?.takeIf { it >= 0 },
            mimeType = runCatching { contentResolver.getType(uri) }.getOrNull(),
        )
    }
}
