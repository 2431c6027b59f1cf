/*
 * Checks the Me tab against the server: the profile card, nickname validation, and a nickname save
 * that fails while the network is cut and then succeeds. It also opens the three detail dialogs
 * and the settings page. Small helpers wrap finding, tapping and waiting on text.
 */
package com.welmeto.tongzhougongji.growth

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.MainActivity
import com.welmeto.tongzhougongji.data.remote.TongZhouApi
import com.welmeto.tongzhougongji.testing.FreshInstall
import com.welmeto.tongzhougongji.testing.whileServersUnreachable
import com.welmeto.tongzhougongji.testing.registerTestUser
import com.welmeto.tongzhougongji.testing.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GrowthJobsTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()


    /**
     * tap scrolls first for page content; press skips that for dialog buttons; tab requires a
     * click action, so a label that also appears as plain text is not matched.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun press(text: String) = compose.onNodeWithText(text).performClick() // in a dialog
    private fun tab(label: String) = compose.onNode(hasText(label) and hasClickAction()).performClick()
    /**
     * Counts matches instead of asserting, so waitUntil can poll it without throwing while nothing
     * is shown yet.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String) = compose.waitUntil(15_000) { shown(text) }
    private fun waitGone(text: String) = compose.waitUntil(15_000) { !shown(text) }

    @Test
    fun profileCardAndNicknameChangeOnTheServer() {
        val user = registerTestUser("gn")
        compose.signIn(user)
        tab("我的")
        waitFor("${user.username} · ${user.email}")
        compose.onNodeWithText(user.displayName).assertExists()

        tap("编辑")
        // A whitespace-only nickname is refused with the 1–10 length hint.
        compose.onNodeWithText("昵称").performTextReplacement("  ")
        press("保存")
        compose.onNodeWithText("请输入 1–10 字昵称").assertExists()

        // Every HTTPS call goes through a proxy that drops the connection, so the save fails.
        val newName = "新名${user.username.takeLast(4)}"
        compose.onNodeWithText("昵称").performTextReplacement(newName)
        whileServersUnreachable {
            press("保存")
            waitFor("网络连接失败，请检查网络后重试")
        }
        // After the failed save, the edit dialog is still open with the new name, so the next save
        // retries it.
        compose.onNodeWithText("修改昵称").assertExists()

        press("保存")
        waitGone("修改昵称")
        compose.onNodeWithText(newName).assertExists()
        // A fresh login reads the profile back from the server, proving the rename was stored
        // there and not just on screen.
        val onServer = runBlocking { TongZhouApi("https://app.example").login(user.username, user.password).user }
        assertEquals(newName, onServer.displayName)
        tab("首页")
        // The home greeting picks up the new name too.
        waitFor("，$newName")
    }

    @Test
    fun detailDialogsOpenAndCloseAndSettingsReturnsToMe() {
        compose.signIn(registerTestUser("gd"))
        tab("我的")
        waitFor("编辑")
        // Each row opens a dialog whose text is checked, then 知道了 closes it before the next row.
        mapOf("练习记录" to "当前展示的是演示记录", "收藏课程" to "目前还没有收藏课程", "成长报告" to "以下结论由静态演示数据预设")
            .forEach { (row, text) ->
                tap(row)
                waitFor(text)
                press("知道了")
                waitGone(text)
            }
        tap("设置")
        waitFor("无障碍与阅读")
        compose.onNodeWithContentDescription("返回我的").performClick()
        waitFor("编辑")
        // The back button leaves settings, so its content is gone once Me shows again.
        compose.onNodeWithText("无障碍与阅读").assertDoesNotExist()
    }

}
