/*
 * Builds the app's Material typography from two bundled font families. Serif styles cover display,
 * headline and titleLarge, and sans styles cover the smaller title, body and label slots. The
 * private serif and sans helpers turn whole-number sizes into sp-based TextStyles, and
 * TongZhouGongJiTheme hands the result to MaterialTheme.
 */
package com.welmeto.tongzhougongji.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.welmeto.tongzhougongji.R

/**
 * Medium, Bold and Black all point at the same bold file, so Medium sans text renders like Bold.
 */
val AppSansFamily = FontFamily(
    Font(R.font.noto_sans_sc_regular, FontWeight.Normal),
    Font(R.font.noto_sans_sc_bold, FontWeight.Medium),
    Font(R.font.noto_sans_sc_bold, FontWeight.Bold),
    Font(R.font.noto_sans_sc_bold, FontWeight.Black)
)

/**
 * There is no Normal entry, so every serif style here asks for Medium or heavier.
 */
val AppSerifFamily = FontFamily(
    Font(R.font.noto_serif_sc_variable, FontWeight.Medium),
    Font(R.font.noto_serif_sc_variable, FontWeight.Bold),
    Font(R.font.noto_serif_sc_variable, FontWeight.Black)
)

/**
 * The default of Medium matches the lightest weight AppSerifFamily declares.
 */
private fun serif(sizeSp: Int, lineHeightSp: Int, weight: FontWeight = FontWeight.Medium): TextStyle {
    return TextStyle(
        fontFamily = AppSerifFamily,
        fontWeight = weight,
        fontSize = sizeSp.sp,
        lineHeight = lineHeightSp.sp
    )
}

private fun sans(sizeSp: Int, lineHeightSp: Int, weight: FontWeight = FontWeight.Normal): TextStyle {
    return TextStyle(
        fontFamily = AppSansFamily,
        fontWeight = weight,
        fontSize = sizeSp.sp,
        lineHeight = lineHeightSp.sp
    )
}

/**
 * Line height stays between about 1.2 and 1.6 times the size. For example, displayLarge is 58/48 ≈
 * 1.21 and bodyLarge is 25/16 ≈ 1.56.
 */
val AppTypography = Typography(
    displayLarge = serif(48, 58, FontWeight.Bold),
    displayMedium = serif(40, 50, FontWeight.Bold),
    displaySmall = serif(34, 43, FontWeight.Bold),
    headlineLarge = serif(32, 40),
    headlineMedium = serif(28, 36),
    headlineSmall = serif(24, 32),
    titleLarge = serif(22, 30),
    titleMedium = sans(16, 24, FontWeight.Bold),
    titleSmall = sans(14, 21, FontWeight.Bold),
    bodyLarge = sans(16, 25),
    bodyMedium = sans(14, 22),
    bodySmall = sans(12, 18),
    labelLarge = sans(14, 20, FontWeight.Bold),
    labelMedium = sans(12, 18, FontWeight.Bold),
    labelSmall = sans(11, 16, FontWeight.Bold)
)
