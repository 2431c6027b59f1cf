/*
 * One assessment problem: its kind, affected content and explanatory message.
 */
package com.welmeto.tongzhougongji.data.remote

data class SpeechAssessmentIssue(
    val kind: String,
    val content: String,
    val message: String
)
