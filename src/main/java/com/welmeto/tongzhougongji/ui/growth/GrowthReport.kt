/*
 * Bundles a report title, summary text and a list of finding lines.
 */
package com.welmeto.tongzhougongji.ui.growth

data class GrowthReport(
    val title: String,
    val summary: String,
    val items: List<String>,
)
