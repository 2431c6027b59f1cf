/*
 * Uploads a picked audio file as a new community work. On success it clears the picked file,
 * closes the publish form and shows a pending-review notice; on failure the form stays open with
 * an error.
 */
package com.welmeto.tongzhougongji.ui.community

import android.content.Context
import androidx.compose.runtime.MutableState
import com.welmeto.tongzhougongji.data.AppRepository
import com.welmeto.tongzhougongji.data.remote.CommunityAudioUpload
import java.io.InputStream
import kotlinx.coroutines.CancellationException

internal suspend fun publishCommunityWork(
    repository: AppRepository,
    title: String,
    category: String,
    description: String,
    audio: PickedAudio,
    busy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    context: Context,
    pickedAudio: MutableState<PickedAudio?>,
    showPublishForm: MutableState<Boolean>,
    noticeMessage: MutableState<String?>,
) {
    busy.value = true
    // Clears any earlier error so a stale message is not shown during a retry.
    errorMessage.value = null
    try {
        // The stream is not opened here: openStream opens a fresh one from the content URI each
        // time the repository invokes it.
        repository.uploadCommunityWork(
            title = title,
            category = category,
            description = description,
            audio = CommunityAudioUpload(
                fileName = audio.fileName,
                mimeType = audio.mimeType,
                sizeBytes = audio.sizeBytes,
                openStream = { openAudioStream(context, audio) },
            ),
        )
        pickedAudio.value = null
        showPublishForm.value = false
        noticeMessage.value = "作品已提交，审核通过后会出现在广场。"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.message ?: "作品上传失败"
    } finally {
        busy.value = false
    }
}

/**
 * A null result from the resolver becomes an exception with a readable message instead of a null
 * stream being returned.
 */
private fun openAudioStream(context: Context, audio: PickedAudio): InputStream {
    return context.contentResolver.openInputStream(audio.uri)
        ?: throw IllegalStateException("无法打开音频")
}
