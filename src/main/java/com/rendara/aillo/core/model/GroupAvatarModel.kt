package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

/**
 * 群头像
 */
data class GroupAvatarModel(
    @SerializedName("avatar")
    var avatar: String?,
    @SerializedName("roomId")
    var roomId: String?
)
