/*
 * User record from the server; username and email may be null, and display_name maps to
 * displayName.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

data class ApiUser(
    val id: String,
    val username: String?,
    val email: String?,
    @SerializedName("display_name") val displayName: String,
    val role: String,
)
