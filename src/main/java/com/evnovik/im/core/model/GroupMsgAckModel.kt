/*
 * Gson model listing message ids for a room together with a remote identity key, all nullable.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class GroupMsgAckModel(@SerializedName("messageIds") var messageIds: List<Long>?,
                            @SerializedName("remoteIdentityKey") var remoteIdentityKey: String?,
                            @SerializedName("roomId") var roomId: Long?) {
}
