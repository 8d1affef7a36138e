/*
 * Gson model holding a room id, a type code and a receiver, all nullable.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class GetRoomIdBean(@SerializedName("roomId") var roomId: Long?,
                         @SerializedName("type") var type: Int?,
                         @SerializedName("receiver") var receiver: String?) {
}
