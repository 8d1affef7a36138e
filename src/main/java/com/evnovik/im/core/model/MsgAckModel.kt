package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * 消息确认实体
 *
 * @property messageIds List<String> 消息 id 列表
 * @property remoteIdentityKey String 远端身份密钥
 * @property roomId String 房间号
 */
data class MsgAckModel(
    @SerializedName("messageIds")
    var messageIds: List<String>?,
    @SerializedName("remoteIdentityKey")
    var remoteIdentityKey: String?,
    @SerializedName("roomId")
    var roomId: String?)
