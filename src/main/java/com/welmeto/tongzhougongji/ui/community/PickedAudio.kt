/*
 * Holds a chosen audio item's Uri, file name, MIME type and size in bytes.
 */
package com.welmeto.tongzhougongji.ui.community

import android.net.Uri

internal data class PickedAudio(
    val uri: Uri,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long
)
