/*
 * Integer score breakdown: a total plus four per-dimension scores.
 */
package com.welmeto.tongzhougongji.ui.training

data class TrainingScore(
    val total: Int,
    val accuracy: Int,
    val fluency: Int,
    val emotion: Int,
    val rhythm: Int,
)
