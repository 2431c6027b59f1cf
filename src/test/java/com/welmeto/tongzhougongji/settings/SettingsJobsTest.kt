/*
 * Drives the settings screen end to end against the stub. A fresh install runs first (rule order
 * 0), before the compose rule starts MainActivity (order 1), and a stub-registered user signs in.
 * The test flips three switches and picks a text size. It checks each change at once through the
 * colour and font scale the "设置" title was laid out with, then reads the "app_settings"
 * SharedPreferences directly. Finally it recreates the activity and checks that the same values
 * come back.
 */
package com.welmeto.tongzhougongji.settings

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.MainActivity
import com.welmeto.tongzhougongji.testing.FreshInstall
import com.welmeto.tongzhougongji.testing.registerTestUser
import com.welmeto.tongzhougongji.testing.signIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsJobsTest {
    /**
     * Order 0 clears the stores and brings up the stub server before the compose rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()


    /**
     * Requiring both the title and toggleability selects the switch row, not a plain text node
     * with the same words.
     */
    private fun switchRow(title: String) = compose.onNode(hasText(title) and isToggleable())
    /**
     * Polls the semantics tree for up to 15 000 ms; waitUntil throws if the text never appears.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Colour and font scale the text was laid out with. */
    private fun look(text: String): Pair<Color, Float> {
        // The semantics action fills this list through the lambda, and the first entry is the
        // layout of the node's text.
        val results = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(results) }
        // layoutInput holds the TextStyle and Density actually used for layout, so this reports
        // what was drawn rather than what a theme would give.
        return results[0].layoutInput.let { it.style.color to it.density.fontScale }
    }

    private fun openSettings() {
        // "我的" may appear in more than one node; requiring a click action picks the tappable tab.
        compose.onNode(hasText("我的") and hasClickAction()).performClick()
        // Scrolling first brings the entry on screen so the click lands.
        compose.onNodeWithText("设置").performScrollTo().performClick()
        // The settings screen counts as open once "无障碍与阅读" shows.
        waitFor("无障碍与阅读")
    }

    @Test
    fun switchesChangeTheAppAtOnceAndPersistAcrossRestart() {
        val user = registerTestUser("st")
        compose.signIn(user)
        openSettings()
        compose.onNodeWithText("用户名：${user.username}").assertExists()
        compose.onNodeWithText("邮箱：${user.email}").assertExists()
        // Baseline before any change: the default colour and a font scale of 1.
        assertEquals(Color(0xFF2E221D) to 1f, look("设置"))

        // Each click flips one switch from its default; the stored prefs below show the first two
        // ending false and the third true.
        listOf("播报评测阶段", "评测完成振动", "增强对比度").forEach { switchRow(it).performScrollTo().performClick() }
        // "较大" corresponds to the 1.15 stored under "text_scale" below.
        compose.onNodeWithText("较大").performScrollTo().performClick()
        // The top bar's title takes the theme's onSurface colour and the app's font scale.
        assertEquals(Color(0xFF17110F) to 1.15f, look("设置"))

        // This is the prefs file the settings are written to, and the map must hold exactly these
        // four keys, so any extra key fails the equality.
        val prefs = compose.activity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        assertEquals(mapOf("announce_assessment_progress" to false, "vibrate_on_assessment" to false,
            "high_contrast" to true, "text_scale" to 1.15f), prefs.all)

        // recreate destroys and rebuilds the activity in the same process, so the app must read
        // back what it stored.
        compose.activityRule.scenario.recreate()
        // After recreation the app may show either the home tab or the settings screen, so this
        // waits for whichever appears first.
        compose.waitUntil(15_000) { listOf("首页", "无障碍与阅读").any { compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
        // Settings is reopened only when recreation landed somewhere else.
        if (compose.onAllNodesWithText("无障碍与阅读").fetchSemanticsNodes().isEmpty()) openSettings()
        switchRow("播报评测阶段").assertIsOff()
        switchRow("评测完成振动").assertIsOff()
        switchRow("增强对比度").assertIsOn()
        // The colour and scale are still applied after the restart, so they were loaded at start
        // and not only held in memory.
        assertEquals(Color(0xFF17110F) to 1.15f, look("设置"))
    }

}
