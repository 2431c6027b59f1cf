/*
 * Describes one home-screen shortcut: its text, its target tab and its emphasis.
 */
package com.welmeto.tongzhougongji.ui.home

import com.welmeto.tongzhougongji.navigation.AppTab

data class HomeQuickAction(
    val title: String,
    val description: String,
    val target: AppTab,
    val highlighted: Boolean = false,
)
