/*
 * Pairs a roomId with an operInfo MyMemberBean under those JSON keys; both may be null.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class QuitGroupModel(
    @SerializedName("roomId")
    var roomId: String?,
    @SerializedName("operInfo")
    var operInfo: MyMemberBean?
)
