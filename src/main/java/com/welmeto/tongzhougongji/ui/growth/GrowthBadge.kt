/*
 * Holds the title and description text shown for one growth badge.
 */
package com.welmeto.tongzhougongji.ui.growth

data class GrowthBadge(
    val title: String,
    val description: String,
)
