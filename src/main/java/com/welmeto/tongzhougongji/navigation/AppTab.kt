/*
 * Enumerates five app tabs, each with a short label and screen title.
 */
package com.welmeto.tongzhougongji.navigation

enum class AppTab(
    val label: String,
    val title: String,
) {
    Home("首页", "首页"),
    Course("课程", "课程"),
    Training("练习", "AI练习"),
    Community("共创", "共创"),
    Growth("我的", "我的"),
}
