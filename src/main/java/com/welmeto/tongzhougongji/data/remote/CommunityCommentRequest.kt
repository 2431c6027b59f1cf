/*
 * Request body that carries a community comment's text in its single content field.
 */
package com.welmeto.tongzhougongji.data.remote

data class CommunityCommentRequest(
    val content: String,
)
