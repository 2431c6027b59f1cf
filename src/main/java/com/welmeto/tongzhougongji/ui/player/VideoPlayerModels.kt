/*
 * Clamps a seek target into the video length and renders a millisecond position as a clock string.
 */
package com.welmeto.tongzhougongji.ui.player

import java.util.Locale

fun seekPosition(
    currentMs: Int,
    deltaMs: Int,
    durationMs: Int,
): Int {
    if (durationMs <= 0) return 0
    // Summed as Long so the addition cannot overflow Int; 5000 plus -10000 clamps to 0.
    return (currentMs.toLong() + deltaMs)
        .coerceIn(0L, durationMs.toLong())
        .toInt()
}

fun formatPlaybackTime(milliseconds: Int): String {
    val totalSeconds = milliseconds.coerceAtLeast(0) / 1_000
    val hours = totalSeconds / 3_600
    val minutes = (totalSeconds % 3_600) / 60
    val seconds = totalSeconds % 60
    // 3,725,000 ms gives 1:02:05; 65,000 gives 01:05.
    return if (hours > 0) {
        "%d:%02d:%02d".format(Locale.ROOT, hours, minutes, seconds)
    } else {
        "%02d:%02d".format(Locale.ROOT, minutes, seconds)
    }
}
