/*
 * Pairs a nullable device token string with a brand given as a nullable Int, both for Gson.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class DeviceTokenModel(
        @SerializedName("brand")
        var brand: Int?,
        @SerializedName("deviceToken")
        var deviceToken: String?
)
