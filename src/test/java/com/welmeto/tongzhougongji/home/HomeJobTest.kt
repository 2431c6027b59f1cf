/*
 * Checks the home screen entry points after a server-side setup: the greeting, the continue card
 * opening the started course's detail, the practice button, and view all switching to the course
 * tab.
 */
package com.welmeto.tongzhougongji.home

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.MainActivity
import com.welmeto.tongzhougongji.data.remote.TongZhouApi
import com.welmeto.tongzhougongji.testing.FreshInstall
import com.welmeto.tongzhougongji.testing.registerTestUser
import com.welmeto.tongzhougongji.testing.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class HomeJobTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun homeGreetsAndOpensTheStartedCourseAndPractice() {
        val user = registerTestUser("home")
        // Progress is set on the server before sign-in, so broadcast-101 is the started course the
        // continue card offers.
        runBlocking {
            val api = TongZhouApi("https://app.example")
            api.updateProgress(api.login(user.username, user.password).accessToken, "broadcast-101", 40.0)
        }
        compose.signIn(user)
        compose.onNodeWithText("，${user.displayName}", substring = true).assertExists()
        // The card only shows the course once the list has loaded, hence the wait.
        compose.waitUntilExactlyOneExists(hasText("播音朗读与普通话"), 10_000)
        compose.onNodeWithText("继续课程").performScrollTo().performClick()
        compose.onNodeWithText("训练发音清晰度、停顿、重音与气息。").assertExists()
        compose.onNodeWithText("进入课程播放").assertExists()

        compose.onNode(hasText("首页") and hasClickAction()).performClick()
        // The button may sit below the fold, so the scrollable container is scrolled until it is
        // laid out.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("开始练习"))
        compose.onNodeWithText("开始练习").performClick()
        compose.onNodeWithText("AI练习").assertExists()

        // Returns home between checks because each button navigates away.
        compose.onNode(hasText("首页") and hasClickAction()).performClick()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("查看全部"))
        compose.onNodeWithText("查看全部").performClick()
        // View all must leave the course tab selected, not just show course content.
        compose.onNode(hasText("课程") and hasClickAction()).assertIsSelected()
    }

}
