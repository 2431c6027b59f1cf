/*
 * Lists three detail views: practice history, favorites and growth report.
 */
package com.welmeto.tongzhougongji.ui.growth

internal enum class MyDetail {
    PracticeHistory,
    Favorites,
    GrowthReport,
}
