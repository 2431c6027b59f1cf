package com.welmeto.tongzhougongji.ui.training

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.welmeto.tongzhougongji.ui.theme.brandRed

// Shared composable contents of the training screen's buttons.
object TrainingScreenSlots {
    /**
     * Each block is the RowScope content type a button slot takes. Sharing one instance works
     * because no block here captures local state.
     */
    internal val reloadLabel: @Composable RowScope.() -> Unit = {
        // brandRed is a top-level value, so reading it captures nothing and the lambda can
        // still be a singleton.
        Text(
            text = "重新加载",
            color = brandRed
        )
    }

    internal val finishReadingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "完成朗读并评测")
    }

    internal val cancelReadingLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消朗读",
            color = brandRed
        )
    }

    internal val cancelAssessmentLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "取消评测",
            color = brandRed
        )
    }

    internal val practiseAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "再练一次")
    }
}
