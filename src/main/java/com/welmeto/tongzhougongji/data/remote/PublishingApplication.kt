/*
 * Holds one publishing application's contact details, status and review note; Gson reads the
 * snake_case keys through SerializedName.
 */
package com.welmeto.tongzhougongji.data.remote

import com.google.gson.annotations.SerializedName

data class PublishingApplication(
    val id: String,
    @SerializedName("contact_name") val contactName: String,
    @SerializedName("contact_info") val contactInfo: String,
    val status: String,
    @SerializedName("review_note") val reviewNote: String,
)
