/*
 * One dated training record: the date as text, a title, a description and an integer score.
 */
package com.welmeto.tongzhougongji.ui.growth

data class GrowthTimelineEntry(
    val date: String,
    val title: String,
    val description: String,
    val score: Int,
)
