/*
 * Gson-mapped payload for an operation on a group room, carrying member details, target user ids
 * and an operation info string.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class GroupOperateModel(
    @SerializedName("members")
    var members: List<Member>?,
    @SerializedName("operInfo")
    var operInfo: String?,
    @SerializedName("roomId")
    var roomId: String?,
    @SerializedName("userIds")
    var userIds: List<String>?
) {
    /**
     * Each member entry holds an avatar, name and user id; all three are nullable, so missing JSON
     * keys leave them null.
     */
    data class Member(
        // 备注:  用户头像
        @SerializedName("avatar")
        var avatar: String?,
        // 备注:  用户名
        @SerializedName("name")
        var name: String?,
        // 备注:  用户userId
        @SerializedName("userId")
        var userId: String?
    )
}
