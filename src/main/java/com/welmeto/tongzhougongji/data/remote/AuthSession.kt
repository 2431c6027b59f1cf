/*
 * Groups an access token and a refresh token with their user.
 */
package com.welmeto.tongzhougongji.data.remote

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val user: ApiUser,
)
