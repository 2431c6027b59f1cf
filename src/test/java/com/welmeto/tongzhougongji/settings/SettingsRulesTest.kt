/*
 * Checks AppSettingsStore. The first load gives the default AppSettings, and a saved text scale
 * comes back within 1 to 1.2.
 */
package com.welmeto.tongzhougongji.settings

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.ui.settings.AppSettings
import com.welmeto.tongzhougongji.ui.settings.AppSettingsStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsRulesTest {
    @Test
    fun textScaleIsKeptWithinOneToOnePointTwo() {
        val store = AppSettingsStore(ApplicationProvider.getApplicationContext())
        assertEquals(AppSettings(), store.load())
        // Each pair is (saved, loaded): 2 comes back as 1.2, 0.5 as 1, and 1.15, already in range,
        // is kept.
        for ((saved, loaded) in listOf(2f to 1.2f, 0.5f to 1f, 1.15f to 1.15f)) {
            store.save(AppSettings(textScale = saved))
            assertEquals(loaded, store.load().textScale)
        }
    }
}
