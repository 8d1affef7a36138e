/*
 * Maps the JSON fields receive and rtcReceive to nullable Booleans through Gson.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class NoticeResetModel (
    @SerializedName("receive")
    var receive:Boolean?,

    @SerializedName("rtcReceive")
    var rtcReceive:Boolean?
)
