/*
 * Holds a work ID plus an optional comment ID, which defaults to null.
 */
package com.welmeto.tongzhougongji.ui.community

internal data class ReportTarget(
    val workId: String,
    val commentId: String? = null
)
