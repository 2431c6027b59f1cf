/*
 * Token pair and user parsed from JSON, which toSession converts into an AuthSession.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

data class TokenPairResponse(
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    val user: ApiUser
) {
    /**
     * Copies all three fields unchanged into a new AuthSession.
     */
    fun toSession(): AuthSession {
        return AuthSession(
            accessToken = accessToken,
            refreshToken = refreshToken,
            user = user
        )
    }
}
