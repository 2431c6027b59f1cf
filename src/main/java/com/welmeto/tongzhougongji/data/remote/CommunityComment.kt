/*
 * Comment read from snake_case JSON fields; createdAt is kept as an unparsed string.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

data class CommunityComment(
    val id: String,
    @SerializedName("author_name") val authorName: String,
    val content: String,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("is_mine") val isMine: Boolean,
)
