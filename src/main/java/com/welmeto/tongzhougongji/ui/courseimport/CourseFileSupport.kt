/*
 * Decides whether a picked file may be a CSV and formats its size for display. Both tolerate
 * missing metadata.
 */
package com.welmeto.tongzhougongji.ui.courseimport

internal fun SelectedCourseFile.isSupportedCsvCandidate(): Boolean {
    val hasCsvExtension = displayName?.endsWith(".csv", ignoreCase = true) == true
    // The MIME type is lowercased so that a value such as "Text/CSV" still matches the set.
    val normalizedMime = mimeType?.lowercase()
    val mimeAllowed = normalizedMime in SupportedCsvMimeTypes
    // When neither the name nor the MIME type is known, the file is accepted, and the parser
    // decides.
    val activityChooserWithoutMetadata = displayName == null && mimeType == null
    return hasCsvExtension || mimeAllowed || activityChooserWithoutMetadata
}

internal fun formatFileSize(sizeBytes: Long?): String? = sizeBytes
    ?.takeIf { it >= 0 }
    ?.let { size ->
        when {
            size < 1024 -> "$size B"
            // Example: 1536 bytes gives 1536 / 1024.0 = 1.5, shown as "1.5 KB" in the default
            // locale's number format.
            size < 1024 * 1024 -> String.format("%.1f KB", size / 1024.0)
            else -> String.format("%.1f MB", size / (1024.0 * 1024.0))
        }
    }

internal val SupportedCsvMimeTypes = setOf(
    "text/csv",
    "text/comma-separated-values",
    "text/plain",
    "application/csv",
)
