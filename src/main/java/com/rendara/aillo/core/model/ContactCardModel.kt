/*
 * A contact card read from JSON; whether it is a friend comes from a LitePal query on FriendInfo
 * by friendId.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName
import com.rendara.aillo.core.database.FriendInfo

import org.litepal.crud.DataSupport

/*
 * 联系人卡片
 * */
data class ContactCardModel(
        //收到对方的头像
        @SerializedName("avatar")
        var avatar: String?,
        //好友Id
        @SerializedName("friendId")
        var friendId: String?,
        //手机号
        @SerializedName("mobile")
        var mobile: String?,
        //名称
        @SerializedName("name")
        var name: String?,
        @SerializedName("uid")
        var uid: String?
) {
    //判断名片是否是好友
    fun isFriend(): Boolean {
        // Only matches rows that are not soft-deleted, with delFlag compared as the string
        // "false".
        return DataSupport.where("friend_id=? and delFlag=?", friendId, "false")
                .findFirst(FriendInfo::class.java) != null
    }

    //获得好友信息
    fun getFriend(): FriendInfo {
        // Runs the same query as isFriend. Check isFriend first: with no matching row, the null
        // result fails Kotlin's non-null return check.
        return DataSupport.where("friend_id=? and delFlag=?", friendId, "false")
                .findFirst(FriendInfo::class.java)
    }
}
