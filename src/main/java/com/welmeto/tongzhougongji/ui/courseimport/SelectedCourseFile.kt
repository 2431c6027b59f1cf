/*
 * Holds the optional name, byte size and MIME type of a chosen course file.
 */
package com.welmeto.tongzhougongji.ui.courseimport

data class SelectedCourseFile(
    val displayName: String?,
    val sizeBytes: Long?,
    val mimeType: String?,
)
