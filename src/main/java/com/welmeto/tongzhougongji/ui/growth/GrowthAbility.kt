/*
 * Pairs a named ability with its integer score and a text description.
 */
package com.welmeto.tongzhougongji.ui.growth

data class GrowthAbility(
    val name: String,
    val value: Int,
    val description: String,
)
