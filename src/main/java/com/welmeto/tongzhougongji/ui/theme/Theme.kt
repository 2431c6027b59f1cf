/*
 * Wraps content in MaterialTheme using one of two light color schemes, picked by the highContrast
 * flag, and always applies AppTypography. Any Material role that neither scheme sets keeps the
 * lightColorScheme default.
 */
package com.welmeto.tongzhougongji.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val AppColorScheme = lightColorScheme(
    primary = brandRed,
    onPrimary = Color.White,
    primaryContainer = softRed,
    onPrimaryContainer = brandDarkRed,
    secondary = brandDarkRed,
    onSecondary = Color.White,
    background = pageBackground,
    onBackground = textPrimary,
    surface = paper,
    onSurface = textPrimary,
    surfaceVariant = softRed,
    onSurfaceVariant = textSecondary,
    outline = warmOutline
)

/**
 * Fills the same roles as AppColorScheme, but only primary comes from the shared palette; every
 * other color here is a literal.
 */
private val HighContrastColorScheme = lightColorScheme(
    primary = brandDarkRed,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFE1D6),
    onPrimaryContainer = Color(0xFF44170E),
    secondary = Color(0xFF5D2116),
    onSecondary = Color.White,
    background = Color(0xFFFFFCF7),
    onBackground = Color(0xFF17110F),
    surface = Color.White,
    onSurface = Color(0xFF17110F),
    surfaceVariant = Color(0xFFFFE8DF),
    onSurfaceVariant = Color(0xFF3E312C),
    outline = Color(0xFF72584D)
)

@Composable
fun TongZhouGongJiTheme(
    highContrast: Boolean = false,
    content: @Composable () -> Unit
) {
    // The flag is read on each recomposition, so flipping it swaps the whole scheme for everything
    // inside content.
    MaterialTheme(
        colorScheme = if (highContrast) HighContrastColorScheme else AppColorScheme,
        typography = AppTypography,
        content = content
    )
}
