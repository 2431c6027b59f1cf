/*
 * Plays one video in a platform VideoView embedded in Compose, under a top bar and above a control
 * card and an info card. The view's listeners write prepared, playing, buffering, duration and
 * error state. A loop copies the view's position into positionMs every 500 ms. PlayerControls only
 * reads that state and sends user actions back through callbacks, which call seekTo, start or
 * pause on the view. A retry increments retryCount, which keys both the view and its cleanup
 * effect, so a fresh VideoView is built and the old one is detached and stopped. Only position and
 * retry count are saved, and only per URL.
 */
package com.welmeto.tongzhougongji.ui.player

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.welmeto.tongzhougongji.ui.theme.brandDarkRed
import com.welmeto.tongzhougongji.ui.theme.brandRed
import com.welmeto.tongzhougongji.ui.theme.pageBackground
import com.welmeto.tongzhougongji.ui.theme.paper
import com.welmeto.tongzhougongji.ui.theme.textPrimary
import com.welmeto.tongzhougongji.ui.theme.textSecondary
import kotlinx.coroutines.delay

@Composable
fun VideoPlayerScreen(
    title: String,
    videoUrl: String,
    onBack: () -> Unit,
) {
    // System back goes to the same onBack as the top bar's button.
    BackHandler(onBack = onBack)

    // Assigned inside the view factory. It is null until the first view is built and again after
    // the cleanup effect discards it. Every control callback reaches the view through ?., so taps
    // made while it is null do nothing.
    var videoView by remember { mutableStateOf<VideoView?>(null) }
    var prepared by remember { mutableStateOf(false) }
    var isPlaying by remember { mutableStateOf(false) }
    // Starts true so the loading overlay shows until the first prepared callback. It is cleared on
    // prepare and on error, and toggled by buffering info events.
    var isBuffering by remember { mutableStateOf(true) }
    // Saved per URL so the prepared listener can seek back to it after the view is recreated.
    // Opening a different URL resets it to 0.
    var positionMs by rememberSaveable(videoUrl) { mutableIntStateOf(0) }
    var durationMs by remember { mutableIntStateOf(0) }
    // True while the slider is being dragged; the poll loop then stops overwriting positionMs, so
    // the thumb follows the finger.
    var isSeeking by remember { mutableStateOf(false) }
    var videoError by remember { mutableStateOf<String?>(null) }
    // Keys the AndroidView and the cleanup effect, so each increment forces a new VideoView.
    var retryCount by rememberSaveable(videoUrl) { mutableIntStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Restarts whenever the view, its prepared flag or the drag state changes. It ends as soon as
    // the view is gone or unprepared, for example after an error. Because it polls every 500 ms,
    // the shown position can trail playback by up to half a second.
    LaunchedEffect(videoView, prepared, isSeeking) {
        while (videoView != null && prepared) {
            if (!isSeeking) {
                // Negative positions are clamped to 0. If the view became null between checks, the
                // previous value is kept.
                positionMs = videoView?.currentPosition?.coerceAtLeast(0) ?: positionMs
            }
            // The playing flag is re-read from the view on each tick, so it follows the view even
            // when playback stops without the toggle, for example at the end of the video.
            isPlaying = videoView?.isPlaying == true
            delay(500)
        }
    }

    // Runs its cleanup when the URL changes or a retry is requested. It acts on the view it was
    // started with (the view factory has run by then): listeners are removed first so the
    // discarded view can no longer write into this screen's state, and its playback is stopped.
    // A newer view, already built for the retry, is left in place.
    DisposableEffect(videoUrl, retryCount) {
        val view = videoView
        onDispose {
            view?.setOnPreparedListener(null)
            view?.setOnCompletionListener(null)
            view?.setOnErrorListener(null)
            view?.setOnInfoListener(null)
            view?.stopPlayback()
            view?.keepScreenOn = false
            if (videoView === view) videoView = null
        }
    }

    // Pauses playback when the lifecycle owner reaches ON_PAUSE. No event resumes it, so the user
    // restarts playback with the play button. The effect is keyed on the view, so the observer is
    // swapped whenever the view changes.
    DisposableEffect(lifecycleOwner, videoView) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE && videoView?.isPlaying == true) {
                videoView?.pause()
                videoView?.keepScreenOn = false
                isPlaying = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose keeps exactly one observer attached per owner and view
        // pair.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBackground),
    ) {
        PlayerTopBar(title = title, onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A fixed 16:9 black box. The video view and the loading and error overlays are
            // stacked centred inside it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(Color.Black),
                contentAlignment = Alignment.Center,
            ) {
                // A new player view is created for each URL and each retry.
                key(videoUrl, retryCount) {
                    // The factory runs once per key. No update block is given, so later
                    // recompositions never touch the view.
                    AndroidView(
                        factory = { context ->
                            VideoView(context).apply {
                                contentDescription = "$title 视频画面"
                                setOnPreparedListener { mediaPlayer ->
                                    durationMs = duration.coerceAtLeast(0)
                                    prepared = true
                                    isBuffering = false
                                    videoError = null
                                    // Installed on the MediaPlayer here because the player is only
                                    // handed over in this callback. Returning false marks the
                                    // event as not consumed.
                                    mediaPlayer.setOnInfoListener { _, what, _ ->
                                        when (what) {
                                            MediaPlayer.MEDIA_INFO_BUFFERING_START -> isBuffering = true
                                            MediaPlayer.MEDIA_INFO_BUFFERING_END -> isBuffering = false
                                        }
                                        false
                                    }
                                    // Restores a saved position, for example 95000 ms after the
                                    // view is recreated for the same URL. The retry button zeroes
                                    // positionMs first, so a retried video starts from the
                                    // beginning.
                                    if (positionMs > 0) seekTo(positionMs)
                                    // Playback starts on its own as soon as the source is ready.
                                    start()
                                    isPlaying = true
                                    keepScreenOn = true
                                }
                                setOnCompletionListener {
                                    isPlaying = false
                                    keepScreenOn = false
                                    // Pinning the position to the duration lets the toggle spot
                                    // the finished state and rewind to 0 on the next press.
                                    positionMs = durationMs
                                }
                                setOnErrorListener { _, _, _ ->
                                    prepared = false
                                    isPlaying = false
                                    isBuffering = false
                                    keepScreenOn = false
                                    videoError = "视频加载失败，请检查网络后重试。"
                                    // Returning true marks the error as handled, so VideoView does
                                    // not show an error dialog of its own.
                                    true
                                }
                                // Setting the URI starts preparation. All listeners are attached
                                // before this, so no callback is missed.
                                setVideoURI(Uri.parse(videoUrl))
                                requestFocus()
                                // Publishing the view into state starts the lifecycle effect. Once
                                // the view is prepared, it also starts the poll loop.
                                videoView = this
                            }
                        },
                        modifier = Modifier.fillMaxSize().semantics {
                            contentDescription = "$title 视频画面"
                        },
                    )
                }
                // The spinner is hidden while an error is shown, even if buffering was left true.
                if (isBuffering && videoError == null) {
                    Column(
                        modifier = Modifier.semantics {
                            contentDescription = "正在加载视频"
                            liveRegion = LiveRegionMode.Polite
                        },
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        CircularProgressIndicator(color = Color.White)
                        Text(text = "正在加载视频…", color = Color.White)
                    }
                }
                videoError?.let { error ->
                    Column(
                        modifier = Modifier
                            .padding(24.dp)
                            .semantics { liveRegion = LiveRegionMode.Assertive },
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(text = error, color = Color.White)
                        // Resets the state to its starting values and increments retryCount. The
                        // key change disposes the failed view and builds a new one, which prepares
                        // from position 0.
                        Button(
                            onClick = {
                                videoError = null
                                prepared = false
                                isBuffering = true
                                positionMs = 0
                                retryCount += 1
                            },
                            modifier = Modifier.heightIn(min = 56.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
                            content = VideoPlayerScreenSlots.retryLabel,
                        )
                    }
                }
            }

            // The controls never hold the view. The seek buttons step by 10 seconds through
            // seekPosition and set positionMs at once instead of waiting for the next poll. Slider
            // drags only change positionMs, and the view seeks once when the drag is released.
            PlayerControls(
                modifier = Modifier.padding(horizontal = 16.dp),
                prepared = prepared,
                isPlaying = isPlaying,
                positionMs = positionMs,
                durationMs = durationMs,
                onTogglePlayback = {
                    videoView?.let {
                        // The view's own flag decides pause or play, not the isPlaying state,
                        // which may be up to one poll behind.
                        if (it.isPlaying) {
                            it.pause()
                            it.keepScreenOn = false
                            isPlaying = false
                        } else {
                            // If playback had finished, positionMs was pinned to durationMs, so
                            // the video is rewound before starting. When durationMs is 0 this
                            // check is skipped.
                            if (durationMs > 0 && positionMs >= durationMs) {
                                positionMs = 0
                                it.seekTo(0)
                            }
                            it.start()
                            it.keepScreenOn = true
                            isPlaying = true
                        }
                    }
                },
                onSeekBack = {
                    val target = seekPosition(positionMs, -10_000, durationMs)
                    videoView?.seekTo(target)
                    positionMs = target
                },
                onSeekForward = {
                    val target = seekPosition(positionMs, 10_000, durationMs)
                    videoView?.seekTo(target)
                    positionMs = target
                },
                onSeeking = { position ->
                    isSeeking = true
                    positionMs = position
                },
                onSeekFinished = {
                    videoView?.seekTo(positionMs)
                    isSeeking = false
                },
            )

            // A static info card with a label, the title and a note under them.
            Column(
                modifier = Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .background(paper, RoundedCornerShape(18.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text("正在学习", color = brandRed, style = MaterialTheme.typography.labelLarge)
                Text(title, color = brandDarkRed, style = MaterialTheme.typography.titleLarge)
                Text(
                    "播放进度会保留到本次返回课程页面之前。",
                    color = textSecondary,
                )
            }
        }
    }
}

/**
 * Top bar with a back button. The title is a single-line heading for accessibility, ellipsized
 * when too long, and the bar is padded below the status bar.
 */
@Composable
private fun PlayerTopBar(
    title: String,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(paper)
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack, content = VideoPlayerScreenSlots.backIcon)
        Text(
            text = title,
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 4.dp)
                .semantics { heading() },
            color = textPrimary,
            style = MaterialTheme.typography.titleLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Stateless control card: every value comes from the caller, and every action goes back through a
 * callback.
 */
@Composable
private fun PlayerControls(
    modifier: Modifier,
    prepared: Boolean,
    isPlaying: Boolean,
    positionMs: Int,
    durationMs: Int,
    onTogglePlayback: () -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onSeeking: (Int) -> Unit,
    onSeekFinished: () -> Unit,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(paper, RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The value is clamped into 0..duration, and the range's upper bound is at least 1, so the
        // range is never empty. For example, with durationMs 0 the range is 0..1, the value is 0,
        // and the slider is disabled.
        Slider(
            value = positionMs.coerceIn(0, durationMs.coerceAtLeast(0)).toFloat(),
            valueRange = 0f..durationMs.coerceAtLeast(1).toFloat(),
            onValueChange = { onSeeking(it.toInt()) },
            onValueChangeFinished = onSeekFinished,
            enabled = prepared && durationMs > 0,
            modifier = Modifier.fillMaxWidth().semantics {
                // The description is rebuilt on each position change, so screen readers read the
                // current progress.
                contentDescription = "视频进度 ${formatPlaybackTime(positionMs)}，总时长 ${formatPlaybackTime(durationMs)}"
            },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = formatPlaybackTime(positionMs),
                color = textPrimary,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = formatPlaybackTime(durationMs),
                color = textSecondary,
            )
        }
        // Enabled only after prepare. The label follows isPlaying, so it can trail the view by one
        // poll.
        Button(
            onClick = onTogglePlayback,
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
            enabled = prepared,
            colors = ButtonDefaults.buttonColors(containerColor = brandRed),
        ) {
            Text(if (isPlaying) "暂停视频" else "继续播放")
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The seek buttons need only prepare, so they stay enabled even when durationMs is 0.
            OutlinedButton(
                onClick = onSeekBack,
                enabled = prepared,
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                content = VideoPlayerScreenSlots.seekBackLabel,
            )
            OutlinedButton(
                onClick = onSeekForward,
                enabled = prepared,
                modifier = Modifier.weight(1f).heightIn(min = 52.dp),
                content = VideoPlayerScreenSlots.seekForwardLabel,
            )
        }
    }
}
