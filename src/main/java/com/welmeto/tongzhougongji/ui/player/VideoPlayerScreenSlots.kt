/*
 * Holds fixed composable contents that the player screen passes into its buttons' content slots.
 */
package com.welmeto.tongzhougongji.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welmeto.tongzhougongji.ui.theme.textPrimary

// 视频播放屏幕按钮的内容
internal object VideoPlayerScreenSlots {
    /**
     * A RowScope receiver matches Material3 button content, which is laid out in a Row.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text("重新加载")
    }

    /**
     * The string is the content description for screen readers; the arrow mirrors in right-to-left
     * layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "返回课程详情"
        )
    }

    /**
     * Seek labels set textPrimary explicitly rather than inheriting the button's content color.
     */
    internal val seekBackLabel: @Composable RowScope.() -> Unit = {
        Text(
            "后退 10 秒",
            color = textPrimary
        )
    }

    internal val seekForwardLabel: @Composable RowScope.() -> Unit = {
        Text(
            "前进 10 秒",
            color = textPrimary
        )
    }
}
