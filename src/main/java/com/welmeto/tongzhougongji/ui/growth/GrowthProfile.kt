/*
 * Holds a student's display name, level label and total score as an Int.
 */
package com.welmeto.tongzhougongji.ui.growth

data class GrowthProfile(
    val name: String,
    val level: String,
    val totalScore: Int,
)
