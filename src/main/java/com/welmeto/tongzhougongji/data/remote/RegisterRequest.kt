/*
 * Registration request body in which username, email and display name may be null but the password
 * may not.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

data class RegisterRequest(
    val username: String?,
    val email: String?,
    @SerializedName("display_name") val displayName: String?,
    val password: String
)
