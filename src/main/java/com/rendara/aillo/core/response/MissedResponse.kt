/*
 * Maps a Gson-parsed record with a required room, media type, sender and call time, plus optional
 * callList and participants strings; here roomId is a Long, not a String.
 */
package com.rendara.aillo.core.response

import com.google.gson.annotations.SerializedName

data class MissedResponse(
    @SerializedName("roomId")
    var roomId: Long,
    @SerializedName("mediaType")
    var mediaType: String,
    @SerializedName("sender")
    var sender: String,
    @SerializedName("callTime")
    var callTime: Long,
    @SerializedName("callList")
    var callList: String?,
    @SerializedName("participants")
    var participants: String?
)
