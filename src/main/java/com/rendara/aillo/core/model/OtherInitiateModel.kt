/*
 * Maps the JSON fields id, roomId and sender to nullable Longs through Gson.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class OtherInitiateModel(
    @SerializedName("id")
    var id:Long?,

    @SerializedName("roomId")
    var roomId:Long?,

    @SerializedName("sender")
    var sender:Long?
)
