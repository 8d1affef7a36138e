/*
 * Gson maps a JSON message into this model. The outer object holds a numeric path, a request id
 * and a nested Data payload. Every property is nullable, so any key missing from the JSON stays
 * null.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class ReadMessage(
    @SerializedName("data")
    var `data`: Data?,
    @SerializedName("path")
    var path: Int?,
    @SerializedName("reqId")
    var reqId: String?
) {
    /**
     * Nested payload of the message. Its field types must match the JSON: duration is a String,
     * while fd, cryptoType and isCryptoMessage are Ints.
     */
    data class Data(
        @SerializedName("backId")
        var backId: String?,
        @SerializedName("content")
        var content: String?,
        @SerializedName("cryptoType")
        var cryptoType: Int?,
        @SerializedName("duration")
        var duration: String?,
        @SerializedName("fd")
        var fd: Int?,
        @SerializedName("isCryptoMessage")
        var isCryptoMessage: Int?,
        @SerializedName("operType")
        var operType: String?,
        @SerializedName("receiver")
        var receiver: String?,
        @SerializedName("remoteIdentityKey")
        var remoteIdentityKey: String?,
        @SerializedName("roomId")
        var roomId: String?,
        @SerializedName("sender")
        var sender: String?,
        @SerializedName("type")
        var type: String?
    )
}
