/*
 * On Compose effect disposal, stops playback of any held VideoView, then clears the state so no
 * stale view remains.
 */
package com.welmeto.tongzhougongji.ui.player

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class VideoPlayerDisposeEffect(private val videoViewState: MutableState<VideoView?>) : DisposableEffectResult {
    override fun dispose() {
        videoViewState.value?.stopPlayback()
        videoViewState.value = null
    }
}
