package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

/**
 * Body of PUT /api/v1/auth/me; Gson sends the field as display_name.
 */
data class ProfileUpdateRequest(
    @SerializedName("display_name") val displayName: String
)
