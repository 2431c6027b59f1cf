package com.welmeto.tongzhougongji.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.welmeto.tongzhougongji.ui.theme.brandRed

@Suppress("ktlint:standard:function-naming")
internal object `ComposableSingletons$HomeScreenKt` {
    /**
     * Each val is built once with this object, so every use shares one lambda instance. None of
     * them capture state.
     */
    internal val `lambda$_603604958`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "全部课程",
            color = brandRed
        )
    }

    internal val `lambda$1812973816`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("查看课程")
    }

    internal val `lambda$_1712822369`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("开始练习")
    }

    internal val `lambda$803867407`: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            "查看全部",
            color = brandRed
        )
    }

    /**
     * Shows HomeScreen with its default arguments, wrapped as a composable that takes no
     * parameters.
     */
    internal val `lambda$1861003024`: @Composable () -> Unit = {
        HomeScreen()
    }
}
