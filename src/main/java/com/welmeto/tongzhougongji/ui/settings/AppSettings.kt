/*
 * Holds user preferences, whose defaults match the fallbacks AppSettingsStore uses when loading.
 */
package com.welmeto.tongzhougongji.ui.settings

data class AppSettings(
    val announceAssessmentProgress: Boolean = true,
    val vibrateOnAssessment: Boolean = true,
    val highContrast: Boolean = false,
    val textScale: Float = 1f,
)
