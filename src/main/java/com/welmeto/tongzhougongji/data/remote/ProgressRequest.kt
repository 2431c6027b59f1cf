/*
 * Wraps a single progress value, held as a Double.
 */
package com.welmeto.tongzhougongji.data.remote

data class ProgressRequest(val progress: Double)
