/*
 * Holds one reading text with its author, category, difficulty and a tip; Gson maps reading_tip to
 * readingTip.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

data class ReadingMaterial(
    val id: String,
    val title: String,
    val author: String,
    val content: String,
    val category: String,
    val difficulty: String,
    @SerializedName("reading_tip") val readingTip: String,
)
