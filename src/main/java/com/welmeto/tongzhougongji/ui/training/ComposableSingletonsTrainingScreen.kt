package com.welmeto.tongzhougongji.ui.training

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.welmeto.tongzhougongji.ui.theme.brandRed

// Shared composable contents of the training screen's buttons.
object `ComposableSingletons$TrainingScreenKt` {
    /**
     * The cast exposes the instance as the RowScope content type a button slot takes. Sharing one
     * instance works because no block here captures local state.
     */
    internal val `lambda$1981414854`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1981414854,
        tracked = false,
        block = @Composable fun RowScope.() {
            // brandRed is a top-level value, so reading it captures nothing and the lambda can
            // still be a singleton.
            Text(
                text = "重新加载",
                color = brandRed
            )
        }
    ) as @Composable RowScope.() -> Unit

    /**
     * Each key stays distinct from the others in this object.
     */
    internal val `lambda$-239717978`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -239717978,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "完成朗读并评测")
        }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$-1278833963`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1278833963,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = "取消朗读",
                color = brandRed
            )
        }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$-24051946`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -24051946,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(
                text = "取消评测",
                color = brandRed
            )
        }
    ) as @Composable RowScope.() -> Unit

    internal val `lambda$1628514201`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 1628514201,
        tracked = false,
        block = @Composable fun RowScope.() {
            Text(text = "再练一次")
        }
    ) as @Composable RowScope.() -> Unit
}
