/*
 * Pairs a title string with a description string as immutable value data.
 */
package com.welmeto.tongzhougongji.ui.components

data class SkeletonSection(
    val title: String,
    val description: String
)
