/*
 * A ping on a data channel, made of a nullable type string and a nullable value string.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class DataChannelPingModel(
    @SerializedName("type")
    var type: String?,
    @SerializedName("value")
    var value: String?
)
