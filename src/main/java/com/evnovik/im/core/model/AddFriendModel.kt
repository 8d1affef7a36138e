/*
 * Gson payload for a friend request. source defaults to 0 when not given.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class AddFriendModel(
    @SerializedName("receiver")
    var receiver: String?,
    @SerializedName("remark")
    var remark: String?,
    @SerializedName("source")
    var source: Int? = 0
)
