/*
 * Gson model of room settings: id, type, nickname and owner id. All four are nullable strings that
 * default to null, so a no-argument constructor exists.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class RoomSettingModel (
    @get:JvmName("getRoomId")
    @SerializedName("roomId")
    var roomId:String? = null,

    @get:JvmName("getType")
    @SerializedName("type")
    var type:String? = null,

    @get:JvmName("getNickName")
    @SerializedName("nickName")
    var nickName:String? = null,
    @SerializedName("ownerId")
    var ownerId:String? = null,
)
