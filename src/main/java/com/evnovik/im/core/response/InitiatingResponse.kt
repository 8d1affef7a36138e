/*
 * Holds one Gson-parsed JSON reply: id, roomId, rtcServer, sender and type strings, plus a
 * nullable list of OtherInitiateModel entries. Every field is nullable, so callers must check each
 * one before use.
 */
package com.evnovik.im.core.response

import com.google.gson.annotations.SerializedName
import com.evnovik.im.core.model.OtherInitiateModel

data class InitiatingResponse(
    @SerializedName("id")
    var id: Long?,
    @SerializedName("roomId")
    var roomId: String?,
    @SerializedName("rtcServer")
    var rtcServer: String?,
    @SerializedName("sender")
    var sender: String?,
    @SerializedName("type")
    var type: String?,
    @SerializedName("otherInitiateModels")
    var otherInitiateModels: List<OtherInitiateModel>?
)
