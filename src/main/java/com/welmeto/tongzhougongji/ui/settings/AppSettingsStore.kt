/*
 * Persists AppSettings in a private SharedPreferences file, reads each field back with the same
 * defaults as the data class, and writes all four in one edit.
 */
package com.welmeto.tongzhougongji.ui.settings

import android.content.Context
import androidx.core.content.edit

class AppSettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)

    fun load(): AppSettings = AppSettings(
        announceAssessmentProgress = preferences.getBoolean(KEY_ANNOUNCE_ASSESSMENT_PROGRESS, true),
        vibrateOnAssessment = preferences.getBoolean(KEY_VIBRATE_ON_ASSESSMENT, true),
        highContrast = preferences.getBoolean(KEY_HIGH_CONTRAST, false),
        textScale = preferences.getFloat(KEY_TEXT_SCALE, 1f).coerceIn(1f, 1.2f),
    )

    fun save(settings: AppSettings) {
        // The androidx edit extension applies all four writes together, asynchronously by default.
        preferences.edit {
            putBoolean(KEY_ANNOUNCE_ASSESSMENT_PROGRESS, settings.announceAssessmentProgress)
            putBoolean(KEY_VIBRATE_ON_ASSESSMENT, settings.vibrateOnAssessment)
            putBoolean(KEY_HIGH_CONTRAST, settings.highContrast)
            putFloat(KEY_TEXT_SCALE, settings.textScale)
        }
    }

    private companion object {
        const val KEY_ANNOUNCE_ASSESSMENT_PROGRESS = "announce_assessment_progress"
        const val KEY_VIBRATE_ON_ASSESSMENT = "vibrate_on_assessment"
        const val KEY_HIGH_CONTRAST = "high_contrast"
        const val KEY_TEXT_SCALE = "text_scale"
    }
}
