/*
 * Gson room-settings model where every field is nullable and defaults to null, so
 * RoomSettingModel() builds an empty one.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class RoomSettingModel(
    @SerializedName("roomId")
    var roomId: String? = null,
    @SerializedName("type")
    var type: String? = null,
    @SerializedName("nickName")
    var nickName: String? = null,
    @SerializedName("ownerId")
    var ownerId: String? = null
) {
}
