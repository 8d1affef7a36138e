/*
 * Gson request envelope with a numeric path, a nullable request id and optional data that Gson
 * serializes by its runtime type.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class RoomIdRequest(
    @SerializedName("path")
    val path: Long,

    @SerializedName("reqId")
    val reqId: String?,

    @SerializedName("data")
    val data: Any? = null
) {
    data class Priority(
        @SerializedName("receiver")
        var receiver: Long,
    )
}
