/*
 * Holds contact card fields that Gson reads from matching JSON keys, and looks up the matching
 * local friend record whenever it is asked for.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName
import com.evnovik.im.core.database.FriendInfo
import org.litepal.crud.DataSupport

data class ContactCardModel(
    @SerializedName("avatar")
    var avatar: String?,
    @SerializedName("friendId")
    var friendId: String?,
    @SerializedName("mobile")
    var mobile: String?,
    @SerializedName("name")
    var name: String?,
    @SerializedName("uid")
    var uid: String?,
    @SerializedName("sex")
    var sex: String?
) {
    /**
     * Runs a new LitePal query on every read, matching friendId and requiring delFlag to be the
     * string "false".
     */
    val friend: FriendInfo? get() = DataSupport.where("friend_id=? and delFlag=?", friendId, "false").findFirst(FriendInfo::class.java)
    /**
     * Repeats that same query rather than reading friend, so each check hits the database.
     */
    val isFriend get() = DataSupport.where("friend_id=? and delFlag=?", friendId, "false").findFirst(FriendInfo::class.java) != null


}
