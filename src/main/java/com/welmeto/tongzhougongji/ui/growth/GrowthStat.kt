package com.welmeto.tongzhougongji.ui.growth

/**
 * Value is display text, such as "28", shown above its label.
 */
data class GrowthStat(
    val value: String,
    val label: String,
)
