package com.welmeto.tongzhougongji.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.welmeto.tongzhougongji.ui.theme.brandRed

internal object HomeScreenSlots {
    /**
     * Each val is built once with this object, so every use shares one lambda instance. None of
     * them capture state.
     */
    internal val allCoursesLabel: @Composable RowScope.() -> Unit = {
        Text(
            "全部课程",
            color = brandRed
        )
    }

    internal val browseCoursesLabel: @Composable RowScope.() -> Unit = {
        Text("查看课程")
    }

    internal val startPracticeLabel: @Composable RowScope.() -> Unit = {
        Text("开始练习")
    }

    internal val viewAllLabel: @Composable RowScope.() -> Unit = {
        Text(
            "查看全部",
            color = brandRed
        )
    }

    /**
     * Shows HomeScreen with its default arguments, wrapped as a composable that takes no
     * parameters.
     */
    internal val defaultHomeScreen: @Composable () -> Unit = {
        HomeScreen()
    }
}
