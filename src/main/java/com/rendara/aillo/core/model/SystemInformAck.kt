/*
 * Acknowledges a list of message ids for one route, mapped to JSON by Gson.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class SystemInformAck(
    @SerializedName("messageIds")
    var messageIds: List<String>?,
    @SerializedName("route")
    var route: String?
)
