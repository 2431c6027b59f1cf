/*
 * Stops the recorder, sends the resulting file for speech assessment and reports progress through
 * three shared MutableState holders. When the upload finishes, the phase moves to Evaluating. On
 * success the result is stored and the phase becomes Completed; any other failure sets an error
 * message and returns the phase to Ready.
 */
package com.welmeto.tongzhougongji.ui.training

import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.audio.WavRecorder
import com.welmeto.tongzhougongji.data.remote.SpeechAssessment
import com.welmeto.tongzhougongji.data.remote.SpeechAudioUpload
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun submitRecording(
    recorder: WavRecorder,
    appRepository: AppRepository,
    materialId: String,
    scope: CoroutineScope,
    phaseName: MutableState<String>,
    assessment: MutableState<SpeechAssessment?>,
    errorMessage: MutableState<String?>
) {
    // Declared outside the try so that the finally block deletes the file only once stop has
    // produced one.
    var recordingFile: File? = null
    try {
        val audioFile = recorder.stop()
        recordingFile = audioFile
        val result = appRepository.assessSpeech(
            materialId = materialId,
            audio = SpeechAudioUpload(
                fileName = audioFile.name,
                sizeBytes = audioFile.length(),
                openStream = audioFile::inputStream
            ),
            onUploadComplete = {
                scope.launch {
                    // The check keeps a late upload callback from overwriting a phase that has
                    // already moved on to Completed or Ready.
                    if (phaseName.value == "Uploading") phaseName.value = "Evaluating"
                }
            }
        )
        assessment.value = result
        phaseName.value = "Completed"
    } catch (cancelled: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being reported as an
        // assessment error.
        throw cancelled
    } catch (error: Exception) {
        errorMessage.value = error.message ?: "语音评测失败，请稍后重试"
        phaseName.value = "Ready"
    } finally {
        // The recorded file is temporary and is removed whatever the outcome.
        recordingFile?.delete()
    }
}
