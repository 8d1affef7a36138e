/*
 * Gson-mapped add-friend data: receiver, remark and an integer source that defaults to 0.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class AddFriendModel(
    @SerializedName("receiver")var receiver:String?,
    @SerializedName("remark")var remark:String?,
    @SerializedName("source")var source:Int? = 0
)
