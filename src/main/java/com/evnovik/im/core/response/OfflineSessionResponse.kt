/*
 * Pairs a required roomId with an optional chatType, both read by Gson from JSON.
 */
package com.evnovik.im.core.response

import com.google.gson.annotations.SerializedName

data class OfflineSessionResponse(
    @SerializedName("chatType")
    var chatType: String?,
    @SerializedName("roomId")
    var roomId: String
)
