package com.welmeto.tongzhougongji.ui.training

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.welmeto.tongzhougongji.ui.theme.brandRed

// Shared composable contents of the training screen's buttons.
object `ComposableSingletons$TrainingScreenKt` {
    /**
     * Each block is the RowScope content type a button slot takes. Sharing one instance works
     * because no block here captures local state.
     */
    internal val `lambda$1981414854`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            // brandRed is a top-level value, so reading it captures nothing and the lambda can
            // still be a singleton.
            Text(
                text = "重新加载",
                color = brandRed
            )
        }

    /**
     * The number in each name stays distinct from the others in this object.
     */
    internal val `lambda$-239717978`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text(text = "完成朗读并评测")
        }

    internal val `lambda$-1278833963`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text(
                text = "取消朗读",
                color = brandRed
            )
        }

    internal val `lambda$-24051946`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text(
                text = "取消评测",
                color = brandRed
            )
        }

    internal val `lambda$1628514201`: @Composable RowScope.() -> Unit =
        @Composable fun RowScope.() {
            Text(text = "再练一次")
        }
}
