/*
 * Drives the course tab end to end against the server. A fresh user is registered, and a token is
 * taken straight from the API so the test can change server state behind the UI. The user then
 * signs in through the screens, filters the list by category, and refreshes after a server-side
 * progress change. Finally it opens a course, marks it complete and checks that the server now
 * reports 100.
 */
package com.welmeto.tongzhougongji.course

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.MainActivity
import com.welmeto.tongzhougongji.data.remote.TongZhouApi
import com.welmeto.tongzhougongji.testing.FreshInstall
import com.welmeto.tongzhougongji.testing.registerTestUser
import com.welmeto.tongzhougongji.testing.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class CourseJobTest {
    /**
     * Order 0 makes this the outer rule, so its setup runs before the activity rule launches
     * MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val api = TongZhouApi("https://app.example")

    @Test
    fun serverListFiltersRefreshesAndMarksACourseComplete() {
        val user = registerTestUser("crs")
        val token = runBlocking { api.login(user.username, user.password).accessToken }
        compose.signIn(user)
        compose.onNode(hasText("课程") and hasClickAction()).performClick()
        compose.waitUntilExactlyOneExists(hasText("一分钟自信演讲"), 10_000)
        compose.onNodeWithText("课程与学习进度已连接云端").assertExists()

        compose.onNodeWithText("配音").performClick()
        compose.onNodeWithText("动画角色配音入门").assertExists()
        compose.onNodeWithText("一分钟自信演讲").assertDoesNotExist()
        compose.onNodeWithText("全部").performClick()

        // Progress changed on the server only shows after the refresh tap, so 30% appearing proves
        // the list was reloaded.
        runBlocking { api.updateProgress(token, "music-101", 30.0) }
        compose.onNodeWithText("刷新").performClick()
        compose.waitUntilExactlyOneExists(hasText("30%"), 10_000)

        compose.onNodeWithText("一分钟自信演讲").performScrollTo().performClick()
        compose.onNodeWithText("标记课程已完成").performScrollTo().performClick()
        compose.waitUntilExactlyOneExists(hasText("100%"), 10_000)
        // The completion button disappears once the course reaches 100%.
        compose.onNodeWithText("标记课程已完成").assertDoesNotExist()
        assertEquals(100, runBlocking { api.courses(token) }.single { it.id == "speech-101" }.progress)
    }

}
