/*
 * Speech assessment result that Gson parses from snake_case JSON. It holds a required provider,
 * session id and total score, optional per-dimension scores, a rejection flag, and lists of issues
 * and feedback.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

data class SpeechAssessment(
    val provider: String,
    @SerializedName("session_id") val sessionId: String,
    @SerializedName("total_score") val totalScore: Double,
    @SerializedName("accuracy_score") val accuracyScore: Double?,
    @SerializedName("fluency_score") val fluencyScore: Double?,
    @SerializedName("integrity_score") val integrityScore: Double?,
    @SerializedName("phone_score") val phoneScore: Double?,
    @SerializedName("tone_score") val toneScore: Double?,
    @SerializedName("emotion_score") val emotionScore: Double?,
    val rejected: Boolean,
    val issues: List<SpeechAssessmentIssue>,
    val feedback: List<String>
)
