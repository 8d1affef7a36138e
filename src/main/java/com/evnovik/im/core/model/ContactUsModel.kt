/*
 * Carries contact details, with each nullable field bound by Gson to the JSON key of the same
 * name.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class ContactUsModel(
        @SerializedName("phone")
        var phone: String?,
        @SerializedName("email")
        var email: String?,
        @SerializedName("qqNumber")
        var qqNumber: String?,
        @SerializedName("address")
        var address: String?
)
