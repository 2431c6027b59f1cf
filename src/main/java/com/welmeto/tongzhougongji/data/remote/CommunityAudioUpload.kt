/*
 * Describes an audio file to upload; openStream supplies its bytes when called.
 */
package com.welmeto.tongzhougongji.data.remote

import java.io.InputStream

data class CommunityAudioUpload(
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val openStream: () -> InputStream,
)
