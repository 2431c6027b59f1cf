/*
 * Pairs a login identifier with its password for one sign-in attempt.
 */
package com.welmeto.tongzhougongji.data.remote

data class LoginRequest(val identifier: String, val password: String)
