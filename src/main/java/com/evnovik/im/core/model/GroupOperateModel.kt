package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * 群操作请求实体
 *
 * @property members List<Member> 成员信息列表
 * @property operInfo String 操作信息
 * @property roomId String 群房间号
 * @property userIds List<String> 成员 id 列表
 */
data class GroupOperateModel(
    @SerializedName("members")
    var members: List<Member>?,
    @SerializedName("operInfo")
    var operInfo: String?,
    @SerializedName("roomId")
    var roomId: String?,
    @SerializedName("userIds")
    var userIds: List<String>?){
    /**
     * One member entry in the members list; Gson maps fields by the serialized names, and a key
     * missing from the JSON leaves that field null.
     */
    data class Member(
        @SerializedName("avatar")
        var avatar: String?,
        @SerializedName("name")
        var name: String?,
        @SerializedName("userId")
        var userId: String?){

    }
}
