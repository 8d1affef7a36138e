/*
 * Nullable type and value strings that Gson maps from the "type" and "value" keys.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class DataChannelPingModel(
    @SerializedName("type")
    var type: String?,
    @SerializedName("value")
    var value: String?
)
