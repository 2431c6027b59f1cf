/*
 * Unit checks of the reading exercise's rules and its recorder. reduceTrainingState must step
 * through TrainingPhase in order for Start, Complete, UploadCompleted and AssessmentCompleted, and
 * ignore a completion event that arrives in any other phase. SelectScene and Reset must return to
 * a state with the default phase. WavRecorder is then fed a counting source to check the 44-byte
 * header against the data, the 2 100 000-byte cap when audio arrives faster than real time, and
 * that cancel deletes its file.
 */
package com.welmeto.tongzhougongji.training

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.welmeto.tongzhougongji.data.audio.WavRecorder
import com.welmeto.tongzhougongji.ui.training.TrainingEvent
import com.welmeto.tongzhougongji.ui.training.TrainingPhase
import com.welmeto.tongzhougongji.ui.training.TrainingState
import com.welmeto.tongzhougongji.ui.training.reduceTrainingState
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(AndroidJUnit4::class)
class TrainingRulesTest {
    @Test
    fun completionEventsAdvanceOnlyFromThePhaseBeforeTheirs() {
        val events = listOf(
            TrainingEvent.Start, TrainingEvent.Complete, TrainingEvent.UploadCompleted, TrainingEvent.AssessmentCompleted,
        )
        // runningFold yields the starting state plus one state per event, five in all, so this
        // also pins TrainingPhase to exactly five entries in this order.
        assertEquals(
            TrainingPhase.entries,
            events.runningFold(TrainingState(), ::reduceTrainingState).map { it.phase },
        )
        // Out of order, late or repeated completion events change nothing.
        for (phase in TrainingPhase.entries) {
            // Start is left out; only the completion events are tried against every phase.
            for (event in events.drop(1)) {
                val state = TrainingState(1, phase)
                val next = reduceTrainingState(state, event)
                // The event at index i may advance only from the phase with ordinal i. For
                // example, Complete (index 1) moves only from phase ordinal 1, and from any other
                // phase the state must come back unchanged.
                if (phase.ordinal != events.indexOf(event)) assertEquals("$phase + $event", state, next)
            }
        }
        // Selecting a scene mid-evaluation keeps the new first value and drops the phase back to
        // its default.
        assertEquals(TrainingState(2), reduceTrainingState(TrainingState(0, TrainingPhase.Evaluating), TrainingEvent.SelectScene(2)))
        // Reset keeps the first value and clears the phase.
        assertEquals(TrainingState(1), reduceTrainingState(TrainingState(1, TrainingPhase.Uploading), TrainingEvent.Reset))
    }

    @Test
    fun recorderWritesAWavWhoseHeaderMatchesItsDataWithinTheUploadLimit() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The paced source delivers 32 bytes a millisecond, so 300 ms gives roughly 9 600 bytes,
        // well above the 4 000 checked below.
        val source = CountingSource(paced = true)
        ShadowAudioRecord.setSourceProvider { source }
        val recorder = WavRecorder(context)
        recorder.start()
        Thread.sleep(300)
        val file = recorder.stop()
        val bytes = file.readBytes()
        assertTrue(bytes.size > 44 + 4_000)
        // The header fields are read in file order, and each get advances the buffer's position.
        val header = ByteBuffer.wrap(bytes, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        fun tag() = String(ByteArray(4).also { header.get(it) })
        assertEquals("RIFF", tag())
        // The RIFF size is the file length minus the 8 bytes of "RIFF" and this field.
        assertEquals(bytes.size - 8, header.int)
        assertEquals("WAVE", tag())
        assertEquals("fmt ", tag())
        // The fmt fields are: chunk size 16, format 1 (PCM), 1 channel, 16 000 Hz, byte rate 32
        // 000 (16 000 × 2), block align 2 and 16 bits per sample.
        assertEquals(listOf(16, 1, 1, 16_000, 32_000, 2, 16), listOf(header.int, header.short.toInt(),
            header.short.toInt(), header.int, header.int, header.short.toInt(), header.short.toInt()))
        assertEquals("data", tag())
        // The data size must equal everything after the header.
        assertEquals(bytes.size - 44, header.int)
        // The data must repeat the source's count from 0, so a dropped, reordered or repeated
        // buffer would fail this check.
        assertEquals((0 until bytes.size - 44).map { (it % 251).toByte() }, bytes.drop(44))

        // An unpaced microphone fills the file at once: it stops at the 2,100,000 bytes the upload takes.
        val unpaced = CountingSource(paced = false)
        ShadowAudioRecord.setSourceProvider { unpaced }
        recorder.start()
        // Waits up to 500 × 10 ms = 5 s for the source to deliver the cap's worth of data.
        repeat(500) { if (unpaced.position < 2_100_000 - 44) Thread.sleep(10) }
        // The extra wait gives the recorder time to write what it has already read before stop.
        Thread.sleep(200)
        val full = recorder.stop()
        // 2 100 000 bytes is also the upload limit the stub's assess enforces.
        assertEquals(2_100_000L, full.length())
        // Offset 40 is the data-size field: 2 100 000 − 44 = 2 099 956.
        assertEquals(2_100_000 - 44, ByteBuffer.wrap(full.readBytes(), 40, 4).order(ByteOrder.LITTLE_ENDIAN).int)

        recorder.start()
        // The file created by this start() is the only .wav that is neither of the two earlier
        // files.
        val cancelled = context.cacheDir.listFiles()!!.filter { it.name.endsWith(".wav") && it != file && it != full }
        recorder.cancel()
        // Exactly one new file shows that start creates its file right away.
        assertEquals(1, cancelled.size)
        assertFalse(cancelled.single().exists())
        listOf(file, full).forEach(File::delete)
    }

    /** Delivers the bytes 0, 1, … 250, 0, 1, …, paced like 16 kHz 16-bit mono when asked. */
    private class CountingSource(private val paced: Boolean) : ShadowAudioRecord.AudioRecordSource {
        @Volatile var position = 0

        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            // 251 is not a power of two, so the pattern does not line up with buffer boundaries,
            // and a shifted or repeated buffer changes the expected bytes.
            for (i in 0 until size) audioData[offset + i] = (position++ % 251).toByte()
            // Without pacing the read returns at once, so audio arrives far faster than real time.
            if (paced) Thread.sleep(size / 32L)
            return size
        }
    }
}
