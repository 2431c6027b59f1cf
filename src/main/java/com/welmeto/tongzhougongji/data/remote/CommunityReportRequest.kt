/*
 * Report body with a reason; commentId defaults to null and maps to comment_id.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

data class CommunityReportRequest(
    val reason: String,
    @SerializedName("comment_id") val commentId: String? = null,
)
