/*
 * Gson-mapped acknowledgement listing message ids within one room, plus a remote identity key;
 * every field is nullable.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class MsgAckModel(
    // 备注:  消息id集合
    @SerializedName("messageIds")
    var messageIds: List<String>?,
    @SerializedName("remoteIdentityKey")
    var remoteIdentityKey: String?,
    @SerializedName("roomId")
    var roomId: String?
)
