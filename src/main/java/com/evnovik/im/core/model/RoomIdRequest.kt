/*
 * Gson request envelope with a numeric path, an optional reqId and untyped data that defaults to
 * null.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class RoomIdRequest(
    @SerializedName("path")
    val path: Long,
    @SerializedName("reqId")
    val reqId: String?,
    @SerializedName("data")
    val data: Any? = null
) {
    /**
     * Gson writes this as {"receiver": n}.
     */
    data class Priority(
        @SerializedName("receiver")
        var receiver: Long
    )
}
