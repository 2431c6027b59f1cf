package com.welmeto.tongzhougongji.data.audio

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * Records the microphone as 16 kHz, 16-bit mono PCM into a WAV file in the app's cache. The file
 * never grows past MAX_FILE_BYTES, the most the speech assessment upload accepts.
 */
class WavRecorder(private val context: Context) {
    private var audioRecord: AudioRecord? = null
    private var writer: Thread? = null
    private var file: File? = null
    @Volatile
    private var recording = false

    /** Needs RECORD_AUDIO; a recording still in progress is cancelled first. */
    @SuppressLint("MissingPermission")
    fun start() {
        cancel()
        val bufferSize = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, CHANNEL, ENCODING), 4096)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, CHANNEL, ENCODING, bufferSize)
        if (record.state != AudioRecord.STATE_INITIALIZED) {
            record.release()
            throw IllegalStateException("无法打开麦克风")
        }
        val output = File.createTempFile("reading-", ".wav", context.cacheDir)
        record.startRecording()
        recording = true
        audioRecord = record
        file = output
        writer = thread(name = "WavRecorder") { writeWav(record, output, bufferSize) }
    }

    /** Ends the recording and returns the finished WAV file; the caller owns (and deletes) it. */
    fun stop(): File {
        val output = file ?: throw IllegalStateException("没有正在进行的录音")
        finish()
        return output
    }

    /** Stops recording and deletes the file; does nothing when not recording. */
    fun cancel() {
        val output = file ?: return
        finish()
        output.delete()
    }

    private fun finish() {
        recording = false
        audioRecord?.stop()
        writer?.join()
        audioRecord?.release()
        audioRecord = null
        writer = null
        file = null
    }

    private fun writeWav(record: AudioRecord, output: File, bufferSize: Int) {
        RandomAccessFile(output, "rw").use { out ->
            out.write(wavHeader(0))
            val buffer = ByteArray(bufferSize)
            var dataBytes = 0
            while (recording && dataBytes < MAX_DATA_BYTES) {
                val read = record.read(buffer, 0, minOf(buffer.size, MAX_DATA_BYTES - dataBytes))
                if (read < 0) break
                out.write(buffer, 0, read)
                dataBytes += read
            }
            // The sizes are known only now, so the header written first is patched in place.
            out.seek(0)
            out.write(wavHeader(dataBytes))
        }
    }

    private fun wavHeader(dataBytes: Int): ByteArray =
        ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + dataBytes).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
            .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(dataBytes)
            .array()

    private companion object {
        const val SAMPLE_RATE = 16_000
        const val CHANNEL = AudioFormat.CHANNEL_IN_MONO
        const val ENCODING = AudioFormat.ENCODING_PCM_16BIT
        const val HEADER_BYTES = 44
        const val MAX_FILE_BYTES = 2_100_000

        // Kept even so the data holds whole 16-bit samples.
        const val MAX_DATA_BYTES = MAX_FILE_BYTES - HEADER_BYTES
    }
}
