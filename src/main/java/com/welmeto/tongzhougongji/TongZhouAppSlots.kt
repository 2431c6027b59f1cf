/*
 * Provides a shared composable slot that draws the back arrow, mirrored in right-to-left layouts,
 * with 返回我的 as its screen-reader description.
 */
package com.welmeto.tongzhougongji

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object TongZhouAppSlots {
    val backIcon = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回我的"
        )
    }
}
