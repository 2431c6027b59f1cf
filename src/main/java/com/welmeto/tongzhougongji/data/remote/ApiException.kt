/*
 * An IOException that also carries a numeric status code.
 */
package com.welmeto.tongzhougongji.data.remote

import java.io.IOException

class ApiException(
    val statusCode: Int,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
