/*
 * Runs a reading exercise end to end against the stub. The shadow microphone is fed a synthetic
 * tone, and the first start tap only asks for RECORD_AUDIO. After the permission is granted,
 * recording runs until a cache .wav passes 48 000 bytes, and then it is sent for the stub's
 * assessment. The test checks the result texts, a polite live region, a 60 ms vibration and that
 * the .wav is gone. A second round is cancelled and must also leave no .wav behind.
 */
package com.welmeto.tongzhougongji.training

import android.Manifest
import android.app.Application
import android.os.Vibrator
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.MainActivity
import com.welmeto.tongzhougongji.testing.FreshInstall
import com.welmeto.tongzhougongji.testing.registerTestUser
import com.welmeto.tongzhougongji.testing.signIn
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class TrainingJobTest {
    @get:Rule(order = 0) val fresh = FreshInstall()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun readAloudRecordAndGetTheStubsAssessment() {
        // Set before any recording so every AudioRecord read is served by ToneSource.
        ShadowAudioRecord.setSourceProvider { ToneSource() }
        compose.signIn(registerTestUser("trn"))
        compose.onNode(hasText("练习") and hasClickAction()).performClick()
        // The reading prompt appears once the reading materials have loaded.
        compose.waitUntilExactlyOneExists(hasText("朗读提示：", substring = true), 10_000)

        compose.onNodeWithText("开始播音朗读").performScrollTo().performClick()
        // The first tap only requests the permission; nothing records until it is granted and the
        // button is tapped again.
        val asked = shadowOf(compose.activity).lastRequestedPermission.requestedPermissions
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.toList())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithText("开始播音朗读").performScrollTo().performClick()
        compose.onNodeWithText("当前状态：正在录音").assertExists()
        // At 32 000 bytes a second (16 000 samples × 2 bytes), 48 000 bytes is 1.5 s, above the
        // stub's 1 s minimum, so the stub does not reject the recording as too short.
        compose.waitUntil(10_000) { wavFiles().any { it.length() > 48_000 } } // 1.5 s of audio
        compose.onNodeWithText("完成朗读并评测").performScrollTo().performClick()
        // Up to 20 s allows for the upload and the stub's reply.
        compose.waitUntilExactlyOneExists(hasText("当前状态：评测完成"), 20_000)
        compose.onNodeWithText("当前状态：评测完成")
            .assert(SemanticsMatcher.expectValue(SemanticsProperties.LiveRegion, LiveRegionMode.Polite))
        // The shadow vibrator records the duration of the last vibration requested.
        assertEquals(60L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
        compose.onNodeWithText("总分", substring = true).assertExists()
        compose.onNodeWithText("准确度", substring = true).assertExists()
        compose.onNodeWithText("平均音量", substring = true).assertExists()
        // Finishing the assessment deletes the recording from the cache.
        assertEquals(emptyList<Any>(), wavFiles())

        compose.onNodeWithText("再练一次").performScrollTo().performClick()
        compose.onNodeWithText("开始播音朗读").performScrollTo().performClick()
        compose.waitUntil(10_000) { wavFiles().isNotEmpty() }
        // Cancelling mid-recording returns to "准备开始" and deletes the partial file.
        compose.onNodeWithText("取消朗读").performScrollTo().performClick()
        compose.onNodeWithText("当前状态：准备开始").assertExists()
        assertEquals(emptyList<Any>(), wavFiles())
    }

    /**
     * listFiles gives null when the directory cannot be listed, and orEmpty turns that into no
     * files.
     */
    private fun wavFiles() = app.cacheDir.listFiles().orEmpty().filter { it.name.endsWith(".wav") }

    /** A 440 Hz tone delivered at the pace of a 16 kHz, 16-bit mono microphone. */
    private class ToneSource : ShadowAudioRecord.AudioRecordSource {
        /**
         * The counter carries across reads, so the sine wave stays continuous from one buffer to
         * the next.
         */
        private var sample = 0L

        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            for (i in 0 until size / 2) {
                // An amplitude of 8000 gives an RMS of about 5657, far above the stub's silence
                // threshold of 50 and below its clipping level of 32700.
                val value = (8000 * sin(2 * PI * 440 * sample++ / 16_000)).toInt()
                // Little-endian 16-bit samples: the low byte goes first, then the high byte.
                audioData[offset + 2 * i] = value.toByte()
                audioData[offset + 2 * i + 1] = (value shr 8).toByte()
            }
            // Sleeps one millisecond per 32 bytes, so a 3200-byte read takes 100 ms, the real time
            // that much 16 kHz 16-bit mono audio lasts.
            Thread.sleep(size / 32L)
            // An odd size is rounded down to whole samples, and only the bytes written are
            // reported.
            return size / 2 * 2
        }
    }

}
