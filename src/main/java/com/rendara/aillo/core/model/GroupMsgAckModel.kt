package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

/**
 * 群聊消息回执Model
 */
data class GroupMsgAckModel(
    @SerializedName("messageIds")
    var messageIds: List<Long>?,
    @SerializedName("remoteIdentityKey")
    var remoteIdentityKey: String?,
    @SerializedName("roomId")
    var roomId: Long?
)
