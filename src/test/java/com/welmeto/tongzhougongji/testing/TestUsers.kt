package com.welmeto.tongzhougongji.testing

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.welmeto.tongzhougongji.data.remote.TongZhouApi
import kotlin.random.Random
import kotlinx.coroutines.runBlocking

data class TestUser(val username: String, val email: String, val displayName: String, val password: String)

/**
 * Registers a fresh account on the stub through the app's own TongZhouApi. The stub keeps its
 * accounts while it runs, so the name gets a random tail (usernames are 3 to 10 letters, digits
 * or _; nicknames 1 to 10 characters).
 */
fun registerTestUser(prefix: String = "u"): TestUser {
    StubServer.ensureRunning()
    val tail = (1..6).map { "abcdefghijklmnopqrstuvwxyz0123456789"[Random.nextInt(36)] }.joinToString("")
    val username = prefix.take(4) + tail
    val user = TestUser(username, "$username@test.example", "同学${tail.take(4)}", "pw-$tail-123")
    runBlocking {
        TongZhouApi("https://app.example").register(
            displayName = user.displayName,
            username = user.username,
            email = user.email,
            password = user.password,
        )
    }
    return user
}

/**
 * Logs in on the login screen with the user's username and waits until the tabs (首页) show. The
 * first screen of a test JVM can take long (Robolectric instruments classes as they load).
 */
fun AndroidComposeTestRule<*, *>.signIn(user: TestUser) {
    fun shown(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    waitUntil(60_000) { shown("用户名或邮箱") }
    onNodeWithText("用户名或邮箱").performTextInput(user.username)
    onNodeWithText("密码").performTextInput(user.password)
    onNodeWithText("登录").performClick()
    waitUntil(15_000) { shown("首页") }
}
