/*
 * seekPosition adds the offset and clamps the result to 0..duration. It gives 0 when the duration
 * is not positive and does not overflow at Int.MAX_VALUE. formatPlaybackTime drops partial seconds
 * (65_999 ms is 01:05), adds an hours field past an hour, and shows negatives as 00:00.
 */
package com.welmeto.tongzhougongji.player

import com.welmeto.tongzhougongji.ui.player.formatPlaybackTime
import com.welmeto.tongzhougongji.ui.player.seekPosition
import org.junit.Assert.assertEquals
import org.junit.Test

class PlayerRulesTest {
    @Test
    fun seekStaysWithinTheVideo() {
        assertEquals(15_000, seekPosition(5_000, 10_000, 60_000))
        assertEquals(0, seekPosition(5_000, -10_000, 60_000))
        assertEquals(60_000, seekPosition(55_000, 10_000, 60_000))
        assertEquals(Int.MAX_VALUE, seekPosition(Int.MAX_VALUE, 10_000, Int.MAX_VALUE))
        assertEquals(0, seekPosition(5_000, 10_000, 0))
        assertEquals(0, seekPosition(5_000, 10_000, -1))
    }

    @Test
    fun playbackTimeFormat() {
        assertEquals("01:05", formatPlaybackTime(65_999))
        assertEquals("1:02:05", formatPlaybackTime(3_725_000))
        assertEquals("00:00", formatPlaybackTime(-5))
    }
}
