package com.welmeto.tongzhougongji.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import com.welmeto.tongzhougongji.ui.theme.textPrimary

// 视频播放屏幕的组合函数单例
@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$VideoPlayerScreenKt` {
    /**
     * RowScope receivers match the Material3 button content slot, so these can be passed directly
     * as a button's content.
     */
    internal val `lambda$688071297`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("重新加载")
    }

    /**
     * The second argument is the content description read by accessibility services. AutoMirrored
     * flips the arrow in right-to-left layouts.
     */
    internal val `lambda$654960130`: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            "返回课程详情"
        )
    }

    internal val `lambda$2024577217`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "后退 10 秒",
            color = textPrimary
        )
    }

    internal val `lambda$_250874440`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "前进 10 秒",
            color = textPrimary
        )
    }
}
