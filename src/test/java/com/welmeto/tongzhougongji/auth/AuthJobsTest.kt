package com.welmeto.tongzhougongji.auth

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.MainActivity
import com.welmeto.tongzhougongji.data.remote.ApiException
import com.welmeto.tongzhougongji.data.remote.TongZhouApi
import com.welmeto.tongzhougongji.sessionDataStore
import com.welmeto.tongzhougongji.testing.FreshInstall
import com.welmeto.tongzhougongji.testing.registerTestUser
import com.welmeto.tongzhougongji.testing.signIn
import com.welmeto.tongzhougongji.testing.whileServersUnreachable
import kotlin.random.Random
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AuthJobsTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val tokenKey = stringPreferencesKey("refresh_token")

    private fun type(label: String, text: String) = compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    private fun waitForLogin() = waitFor("用户名或邮箱")
    private fun storedToken() = runBlocking { compose.activity.sessionDataStore.data.first()[tokenKey] }
    private fun restart() = compose.activityRule.scenario.recreate()

    @Test
    fun registerChecksTheFormThenTheServerThenLandsOnHome() {
        val taken = registerTestUser("rt")
        val name = "r" + (1..7).map { "abcdefghij"[Random.nextInt(10)] }.joinToString("")
        waitForLogin()
        tap("立即注册")
        type("昵称（可选）", "新同学${name.takeLast(3)}")
        type("用户名（推荐）", name)
        type("监护人邮箱（可选）", "$name@test.example")
        type("密码", "password-1")
        type("再次输入密码", "password-2")
        tap("注册并登录")
        compose.onNodeWithText("两次输入的密码不一致").assertExists()

        type("用户名（推荐）", taken.username)
        type("再次输入密码", "password-1")
        tap("注册并登录")
        waitFor("用户名已被使用")

        // The username tried with mismatched passwords is still free: that attempt sent nothing.
        type("用户名（推荐）", name)
        tap("注册并登录")
        waitFor("，新同学${name.takeLast(3)}", substring = true)
        compose.onNode(hasText("首页") and hasClickAction()).assertExists()
    }

    @Test
    fun logInShowsTheServersMessageThenSignsInByEmail() {
        val user = registerTestUser("li")
        waitForLogin()
        type("用户名或邮箱", user.email)
        type("密码", "wrong-password")
        tap("登录")
        waitFor("用户名/邮箱或密码错误")
        type("密码", user.password)
        tap("登录")
        waitFor("，${user.displayName}", substring = true)
    }

    @Test
    fun storedTokenRestoresTheSessionAndARefusedOneShowsLogin() {
        val user = registerTestUser("ss")
        compose.signIn(user)
        restart()
        waitFor("，${user.displayName}", substring = true)
        compose.onNodeWithText("用户名或邮箱").assertDoesNotExist()

        // A start without the network shows login but keeps the token for the next start.
        val token = storedToken()
        whileServersUnreachable {
            restart()
            waitForLogin()
        }
        assertEquals(token, storedToken())
        restart()
        waitFor("，${user.displayName}", substring = true)

        runBlocking { compose.activity.sessionDataStore.edit { it[tokenKey] = "bogus-token" } }
        restart()
        waitForLogin()
        assertNull(storedToken())
    }

    @Test
    fun logOutFromSettingsRemovesTheTokenOnlineAndOffline() {
        compose.signIn(registerTestUser("lo"))
        val token = storedToken()!!
        compose.onNode(hasText("我的") and hasClickAction()).performClick()
        tap("设置")
        tap("退出登录")
        waitForLogin()
        assertNull(storedToken())
        val refused = runCatching { runBlocking { TongZhouApi("https://app.example").refresh(token) } }
        assertEquals(401, (refused.exceptionOrNull() as ApiException).statusCode)
        restart()
        waitForLogin()

        // With the servers unreachable the server call fails; logging out still ends on login.
        compose.signIn(registerTestUser("lu"))
        compose.onNode(hasText("我的") and hasClickAction()).performClick()
        tap("设置")
        whileServersUnreachable {
            tap("退出登录")
            waitForLogin()
        }
        assertNull(storedToken())
        restart()
        waitForLogin()
    }

}
