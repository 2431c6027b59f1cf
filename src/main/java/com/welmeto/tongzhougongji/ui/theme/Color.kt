package com.welmeto.tongzhougongji.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Base palette for AppColorScheme; the high-contrast scheme reuses only brandDarkRed, as its
 * primary.
 */
val brandRed = Color(0xFFCF6246)
val brandDarkRed = Color(0xFF8E3E2E)
val brandCoral = Color(0xFFDF8165)
val pageBackground = Color(0xFFF4F1EA)
val paper = Color(0xFFFBF8F2)
val softRed = Color(0xFFF1E1D8)
val darkCard = Color(0xFF5B3029)
val textPrimary = Color(0xFF2E221D)
val textSecondary = Color(0xFF6F625C)
val warmOutline = Color(0xFFD8CEC3)
