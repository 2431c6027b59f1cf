/*
 * Plays a course video on the player screen using Robolectric's VideoView shadow, with the test
 * firing the prepared and error callbacks itself. It checks pause and resume, ten-second seeks,
 * slider seeking, reloading after an error, and leaving the screen. videoView finds the single
 * VideoView in the window each time one is needed.
 */
package com.welmeto.tongzhougongji.player

import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.MainActivity
import com.welmeto.tongzhougongji.testing.FreshInstall
import com.welmeto.tongzhougongji.testing.registerTestUser
import com.welmeto.tongzhougongji.testing.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class VideoPlayerJobTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun playPauseSeekRetryAndBack() {
        compose.signIn(registerTestUser("vid"))
        compose.onNode(hasText("课程") and hasClickAction()).performClick()
        compose.waitUntilExactlyOneExists(hasText("一分钟自信演讲"), 10_000)
        compose.onNodeWithText("一分钟自信演讲").performScrollTo().performClick()
        compose.onNodeWithText("进入课程播放").performScrollTo().performClick()

        val view = videoView()
        val player = shadowOf(view)
        // The course's video path has been resolved against the app's base URL.
        assertEquals("https://app.example/media/courses/speech-101.mp4", player.videoURIString)
        compose.onNodeWithText("正在加载视频…").assertExists()
        // The duration is set before onPrepared is fired, which takes the screen out of its
        // loading state.
        player.setDuration(60_000)
        compose.runOnUiThread { player.onPreparedListener.onPrepared(MediaPlayer()) }
        compose.onNodeWithText("暂停视频").performClick()
        assertEquals(ShadowVideoView.PAUSE, player.currentVideoState)
        compose.onNodeWithText("继续播放").performClick()
        assertEquals(ShadowVideoView.START, player.currentVideoState)

        compose.onNodeWithText("前进 10 秒").performClick()
        // Forward from 0 lands on 10 s, shown as 00:10, and the VideoView is seeked to the same
        // millisecond value.
        compose.onNodeWithText("00:10").assertExists()
        assertEquals(10_000, view.currentPosition)
        compose.onNodeWithText("后退 10 秒").performClick()
        assertEquals(0, view.currentPosition)
        // The slider takes milliseconds: setting 30000 seeks to 30 s.
        compose.onNodeWithContentDescription("视频进度", substring = true)
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30_000f) }
        compose.onNodeWithText("00:30").assertExists()
        assertEquals(30_000, view.currentPosition)

        compose.runOnUiThread { player.onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
        compose.onNodeWithText("视频加载失败，请检查网络后重试。").assertExists()
        compose.onNodeWithText("重新加载").performClick()
        compose.onNodeWithText("正在加载视频…").assertExists()
        // Reloading replaces the VideoView and leaves the old shadow stopped.
        val retried = videoView()
        assertNotSame(view, retried)
        assertEquals(ShadowVideoView.STOP, player.currentVideoState)
        val again = shadowOf(retried)
        again.setDuration(60_000)
        compose.runOnUiThread { again.onPreparedListener.onPrepared(MediaPlayer()) }
        // The new view starts playing once prepared, without a play tap.
        compose.onNodeWithText("暂停视频").assertIsEnabled()
        assertEquals(ShadowVideoView.START, again.currentVideoState)
        compose.onNodeWithText("前进 10 秒").performClick()
        compose.onNodeWithText("00:10").assertExists()
        // A second error on the retried view brings back the same message and the reload button.
        compose.runOnUiThread { again.onErrorListener.onError(MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0) }
        compose.onNodeWithText("视频加载失败，请检查网络后重试。").assertExists()
        compose.onNodeWithText("重新加载").assertExists()

        compose.onNodeWithContentDescription("返回课程详情").performClick()
        compose.onNodeWithText("刷新").assertExists()
        compose.onNodeWithText("视频加载失败，请检查网络后重试。").assertDoesNotExist()
        // Leaving the player stops the current view, so playback does not continue behind the
        // detail screen.
        assertEquals(ShadowVideoView.STOP, again.currentVideoState)
    }

    private fun videoView(): VideoView {
        // Waits for composition so the AndroidView is attached, then walks the whole view tree;
        // single fails if a replaced view is still attached or if none is.
        compose.waitForIdle()
        fun all(view: View): Sequence<View> =
            sequenceOf(view) + ((view as? ViewGroup)?.children.orEmpty().flatMap(::all))
        return all(compose.activity.window.decorView).filterIsInstance<VideoView>().single()
    }

}
