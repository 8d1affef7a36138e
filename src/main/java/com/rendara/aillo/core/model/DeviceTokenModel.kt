/*
 * Pairs a device push token with an integer brand code; both are nullable.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class DeviceTokenModel(
    @SerializedName("brand")
    var brand: Int?,
    @SerializedName("deviceToken")
    var deviceToken: String?
)
