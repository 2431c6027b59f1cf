/*
 * Robolectric UI tests drive MainActivity's community tab against the shared stub server. Each
 * test registers a new user under its own prefix, signs in, opens the 共创 tab, then waits for the
 * seed work 朗读《春晓》. The helpers scroll before clicking and wait up to 10 s for text to appear or
 * disappear. The stub keeps its works, comments and accounts for as long as it runs, so tests rely
 * on the approved seed works and make any new text unique.
 */
package com.welmeto.tongzhougongji.community

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.MainActivity
import com.welmeto.tongzhougongji.testing.FreshInstall
import com.welmeto.tongzhougongji.testing.whileServersUnreachable
import com.welmeto.tongzhougongji.testing.registerTestUser
import com.welmeto.tongzhougongji.testing.signIn
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class CommunityJobsTest {
    /**
     * Order 0 makes FreshInstall clear the DataStores and start the stub before the compose rule
     * (order 1) launches MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun openCommunity(prefix: String) {
        compose.signIn(registerTestUser(prefix))
        // Requiring a click action picks the tab itself rather than any other node showing 共创.
        compose.onNode(hasText("共创") and hasClickAction()).performClick()
        compose.waitUntilExactlyOneExists(hasText("朗读《春晓》"), 10_000)
    }

    /**
     * Scrolling first lets items below the fold of a list be clicked.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun waitFor(text: String) = compose.waitUntilExactlyOneExists(hasText(text), 10_000)

    private fun waitGone(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Replacement rather than appending means a second call overwrites the field; `apply` depends
     * on this when it runs twice in one test.
     */
    private fun type(label: String, text: String) =
        compose.onNodeWithText(label).performScrollTo().performTextReplacement(text)

    /**
     * The substring also matches "已鼓励 N", so this finds the enabled button in either state.
     */
    private val encourage = hasText("鼓励 ", substring = true) and isEnabled()

    /** Opens a work and waits until it is loaded again by id (the actions are enabled again). */
    private fun openWork(title: String, comment: String) {
        tap(title)
        waitFor(comment)
        compose.waitUntilExactlyOneExists(encourage, 10_000)
    }

    /**
     * The stub approves only when the name is not blank and the contact looks like a phone number
     * or an e-mail address; otherwise it rejects with a review note.
     */
    private fun apply(contact: String) {
        tap("申请")
        type("监护人或教师姓名", "周老师")
        type("核实联系方式", contact)
        tap("提交申请")
    }

    @Test
    fun listsWorksByCategoryRefreshesAndShowsFailure() {
        openCommunity("cl")
        compose.onNodeWithText("小猪佩奇片段配音").assertExists()
        // The seed works are broadcast (朗读《春晓》) and dubbing (小猪佩奇), so the 配音 filter must hide the
        // first and keep the second.
        tap("配音")
        waitGone("朗读《春晓》")
        compose.onNodeWithText("小猪佩奇片段配音").assertExists()

        // Inside this block every connection goes to a proxy that drops it, so the refresh fails
        // and the error text shows.
        whileServersUnreachable {
            tap("刷新")
            waitFor("网络连接失败，请检查网络后重试")
        }
        // Once connections go through again, the error clears and the list is still filtered to
        // 配音.
        tap("刷新")
        waitGone("网络连接失败，请检查网络后重试")
        compose.onNodeWithText("小猪佩奇片段配音").assertExists()
        compose.onNodeWithText("朗读《春晓》").assertDoesNotExist()
    }

    @Test
    fun opensWorkEncouragesAndComments() {
        openCommunity("cd")
        openWork("朗读《春晓》", "停顿很到位！")
        // The user is new and so not among the seed fans. Seed w-2 starts at 5, the label reads
        // "鼓励 5", count is 5, and the test expects "已鼓励 6" and then "鼓励 5" again after undoing.
        val label = compose.onNode(encourage).fetchSemanticsNode().config[SemanticsProperties.Text][0].text
        val count = label.removePrefix("鼓励 ").toInt()
        tap(label)
        waitFor("已鼓励 ${count + 1}")
        tap("已鼓励 ${count + 1}")
        waitFor("鼓励 $count")

        // nanoTime makes the text unique, because comments stay on the stub across tests.
        val comment = "读得真好 ${System.nanoTime()}"
        type("写一句友善评论", comment)
        tap("发送评论")
        // Posted, not the draft: the field is emptied once the comment is shown.
        compose.waitUntilExactlyOneExists(hasText(comment) and !hasSetTextAction(), 10_000)
        tap("关闭")
        waitGone("停顿很到位！")
        compose.onNodeWithText("小猪佩奇片段配音").assertExists()
    }

    @Test
    fun reportsWorkAndCommentWithReason() {
        openCommunity("cr")
        openWork("小猪佩奇片段配音", "声音变化好有趣。")
        val thanks = "举报已提交，感谢你一起维护友善社区。"
        // The same flow runs for the work and for its comment: submit stays disabled until a
        // reason is typed, and after success the dialog closes and the thanks text shows.
        for (action in listOf("举报", "举报评论")) {
            tap(action)
            compose.onNodeWithText("提交举报").assertIsNotEnabled()
            compose.onNodeWithText("请简要说明原因").performTextInput("内容不友善")
            compose.onNodeWithText("提交举报").performClick()
            waitFor(thanks)
            compose.onNodeWithText("提交举报").assertDoesNotExist()
            tap(thanks)
        }
    }

    @Test
    fun playsWorkAudioByAbsoluteUrl() {
        openCommunity("cp")
        openWork("朗读《春晓》", "停顿很到位！")
        tap("播放作品")
        // The stub serves w-2's audio as the relative path /media/works/w-2.wav, so the intent
        // must carry it resolved against the app host.
        val intent = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app.example/media/works/w-2.wav", intent.dataString)
    }

    @Test
    fun appliesForPublishingAndShowsServerStatus() {
        openCommunity("ca")
        // "不是电话" has no digits and no @, so the stub rejects it. The 11-digit number that follows
        // is approved, and the 申请 button then disappears.
        apply("不是电话")
        waitFor("发布申请未通过。（联系方式需为手机号或邮箱，请修改后重新申请）")
        apply("13800138000")
        waitFor("发布申请已通过，可以发布作品。（资料已核实，可以发布作品）")
        compose.onNodeWithText("申请").assertDoesNotExist()
    }

    @Test
    fun publishesPickedOrRecordedAudio() {
        openCommunity("cu")
        // Uploading requires an approved application; the stub answers 403 otherwise.
        apply("guardian@example.com")
        waitFor("发布申请已通过，可以发布作品。（资料已核实，可以发布作品）")
        tap("发布作品")
        val title = "配音作品${System.nanoTime() % 100000}"
        type("作品标题", title)
        // The 配音 filter tab has the same text, so the RadioButton role narrows the match to the
        // form's option.
        compose.onNode(hasText("配音") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))
            .performScrollTo().performClick()
        type("作品简介（可选）", "一人分饰两角")
        // The shadow resolver answers reads of these URIs: the picked file is empty and the
        // recorded one is a 3 s WAV.
        val resolver = shadowOf(compose.activity.contentResolver)
        val picked = Uri.parse("content://files.example/audio/picked.wav")
        val recorded = Uri.parse("content://recorder.example/audio/take-1.wav")
        resolver.registerInputStreamSupplier(picked) { ByteArray(0).inputStream() }
        resolver.registerInputStreamSupplier(recorded) { wav(3).inputStream() }
        val activity = shadowOf(compose.activity)

        tap("选择音频")
        val pick = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("audio/*", pick.type)
        // `receiveResult` hands the picker intent's result back to the activity, as a real picker
        // returning a URI would.
        activity.receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        waitFor("已选音频：picked.wav")
        // The stub refuses audio with zero bytes with 400 "请选择音频文件".
        tap("提交")
        // The server refuses the empty file: its message shows and the form keeps its input.
        waitFor("请选择音频文件")
        compose.onNodeWithText("已选音频：picked.wav").assertExists()
        compose.onNodeWithText(title).assertExists()

        tap("系统录音")
        val record = activity.nextStartedActivityForResult.intent
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, record.action)
        activity.receiveResult(record, Activity.RESULT_OK, Intent().setData(recorded))
        waitFor("已选音频：take-1.wav")
        tap("提交")
        waitFor("作品已提交，审核通过后会出现在广场。")
        compose.onNodeWithText("作品标题").assertDoesNotExist()
        // The author sees the pending work; the stub reads its length from the uploaded WAV.
        tap("刷新")
        // The stub reads the duration from the uploaded WAV: 48000 samples at 16 kHz is 3.0 s,
        // shown as "3 秒". The pending work is listed for its author only.
        compose.waitUntilExactlyOneExists(hasText(title) and hasText("配音 · 3 秒", substring = true), 10_000)
    }

    /** A mono 16 kHz 16-bit PCM WAV holding a tone of the given length. */
    private fun wav(seconds: Int): ByteArray {
        // For 3 s this gives 48000 samples, or 96000 data bytes.
        val samples = 16_000 * seconds
        val out = ByteArrayOutputStream()
        DataOutputStream(out).apply {
            // DataOutputStream writes big-endian, while WAV fields are little-endian, so every
            // value is byte-swapped first.
            fun int(v: Int) = writeInt(Integer.reverseBytes(v))
            fun short(v: Int) = writeShort(java.lang.Short.reverseBytes(v.toShort()).toInt())
            // The RIFF size is everything after its own 8 bytes: 36 header bytes plus the data, 36
            // + 96000 for 3 s.
            writeBytes("RIFF"); int(36 + 2 * samples); writeBytes("WAVEfmt ")
            // fmt chunk fields: chunk size 16, PCM format 1, 1 channel, 16000 Hz, 32000 bytes per
            // second (16000 × 2), block align 2, 16 bits per sample.
            int(16); short(1); short(1); int(16_000); int(32_000); short(2); short(16)
            writeBytes("data"); int(2 * samples)
            // A 440 Hz sine at amplitude 6000.
            for (i in 0 until samples) short((6000 * sin(2 * Math.PI * 440 * i / 16_000)).toInt())
        }
        return out.toByteArray()
    }
}
