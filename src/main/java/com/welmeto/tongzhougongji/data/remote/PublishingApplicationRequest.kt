/*
 * Carries the contact name and contact info for a publishing application, which Gson writes under
 * snake_case keys.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

data class PublishingApplicationRequest(
    @SerializedName("contact_name") val contactName: String,
    @SerializedName("contact_info") val contactInfo: String,
)
