/*
 * Holds a feedback message's title and description text.
 */
package com.welmeto.tongzhougongji.ui.training

data class TrainingFeedback(
    val title: String,
    val description: String
)
