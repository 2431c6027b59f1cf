package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

/**
 * A community work as the server's JSON gives it; the list endpoint may leave comments out.
 */
data class ApiCommunityWork(
    val id: String,
    @SerializedName("author_name") val authorName: String,
    val title: String,
    val category: String,
    val description: String,
    @SerializedName("audio_url") val audioUrl: String,
    @SerializedName("duration_seconds") val durationSeconds: Double,
    val status: String,
    @SerializedName("review_note") val reviewNote: String,
    @SerializedName("encouragement_count") val encouragementCount: Int,
    @SerializedName("comment_count") val commentCount: Int,
    @SerializedName("encouraged_by_me") val encouragedByMe: Boolean,
    @SerializedName("created_at") val createdAt: String,
    val comments: List<CommunityComment>?,
) {
    /**
     * An audio URL not starting with "http" is appended to baseUrl, as ApiCourse does for videos.
     */
    fun toCommunityWork(baseUrl: String): CommunityWork {
        return CommunityWork(
            id = id,
            authorName = authorName,
            title = title,
            category = category,
            description = description,
            audioUrl = if (audioUrl.startsWith("http")) audioUrl else baseUrl + audioUrl,
            durationSeconds = durationSeconds,
            status = status,
            reviewNote = reviewNote,
            encouragementCount = encouragementCount,
            commentCount = commentCount,
            encouragedByMe = encouragedByMe,
            createdAt = createdAt,
            comments = comments.orEmpty(),
        )
    }
}
