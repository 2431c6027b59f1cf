/*
 * Lets a Compose disposable effect call cancel on its WavRecorder when the effect leaves
 * composition.
 */
package com.welmeto.tongzhougongji.ui.training

import androidx.compose.runtime.DisposableEffectResult
import com.welmeto.tongzhougongji.data.audio.WavRecorder

internal class RecorderDisposable(private val recorder: WavRecorder) : DisposableEffectResult {
    override fun dispose() {
        recorder.cancel()
    }
}
