/*
 * Carries an error detail message, which may be absent (null).
 */
package com.welmeto.tongzhougongji.data.remote

data class ErrorResponse(val detail: String?)
