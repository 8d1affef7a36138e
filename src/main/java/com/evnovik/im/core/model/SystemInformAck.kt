package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * 系统消息回执
 */
data class SystemInformAck(
        @SerializedName("messageIds")
        var messageIds: List<String>?,

        @SerializedName("route")
        var route: String?
)
