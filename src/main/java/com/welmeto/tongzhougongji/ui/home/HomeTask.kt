/*
 * One scheduled home task, with its time and status kept as display strings.
 */
package com.welmeto.tongzhougongji.ui.home

data class HomeTask(
    val time: String,
    val title: String,
    val description: String,
    val status: String,
)
