/*
 * Gson-mapped room id, integer type and receiver string; each may be null.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class GetRoomIdBean(
    @SerializedName("roomId")
    var roomId: Long?,
    @SerializedName("type")
    var type: Int?,
    @SerializedName("receiver")
    var receiver: String?
)
