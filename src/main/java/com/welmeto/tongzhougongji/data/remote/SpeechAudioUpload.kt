/*
 * Names and sizes an audio upload; openStream is a lambda returning its InputStream.
 */
package com.welmeto.tongzhougongji.data.remote

import java.io.InputStream

data class SpeechAudioUpload(
    val fileName: String,
    val sizeBytes: Long,
    val openStream: () -> InputStream
)
