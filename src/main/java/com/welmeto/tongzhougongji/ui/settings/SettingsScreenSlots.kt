package com.welmeto.tongzhougongji.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Shared composable contents of the settings screen's buttons.
object SettingsScreenSlots {
    /**
     * One shared instance serves every recomposition because the block captures nothing.
     */
    internal val logoutLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "退出登录",
            fontWeight = FontWeight.Bold
        )
    }
}
