/*
 * Maps a JSON roomId string and an operInfo MyMemberBean to nullable fields.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class QuitGroupModel (

    @SerializedName("roomId")
    var roomId:String?,

    @SerializedName("operInfo")
    var operInfo: MyMemberBean?
)
