package com.welmeto.tongzhougongji.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Base palette for AppColorScheme; the high-contrast scheme reuses only BrandDarkRed, as its
 * primary.
 */
val BrandRed = Color(0xFFCF6246)
val BrandDarkRed = Color(0xFF8E3E2E)
val BrandCoral = Color(0xFFDF8165)
val PageBackground = Color(0xFFF4F1EA)
val Paper = Color(0xFFFBF8F2)
val SoftRed = Color(0xFFF1E1D8)
val DarkCard = Color(0xFF5B3029)
val TextPrimary = Color(0xFF2E221D)
val TextSecondary = Color(0xFF6F625C)
val WarmOutline = Color(0xFFD8CEC3)
