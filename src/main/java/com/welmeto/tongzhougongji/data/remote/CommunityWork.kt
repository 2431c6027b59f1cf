/*
 * Holds one community audio work with its author, review status, and encouragement and comment
 * tallies.
 */
package com.welmeto.tongzhougongji.data.remote

/**
 * Comments default to an empty list when the constructor omits them.
 */
data class CommunityWork(
    val id: String,
    val authorName: String,
    val title: String,
    val category: String,
    val description: String,
    val audioUrl: String,
    val durationSeconds: Double,
    val status: String,
    val reviewNote: String,
    val encouragementCount: Int,
    val commentCount: Int,
    val encouragedByMe: Boolean,
    val createdAt: String,
    val comments: List<CommunityComment> = emptyList(),
)
