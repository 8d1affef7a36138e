/*
 * Runs FriendInfo queries by friend id and by plain or crypto room id, and also replaces and lists
 * the stored friend-verification entries. delFlag and blacklistFlag are stored as the strings
 * "true" and "false".
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.model.AddFriendBean

import org.litepal.crud.DataSupport

object FriendInfoDao {

    private const val OFFICIAL_ROOMID = "100001"

    fun getFriendInfo(friendId: String): FriendInfo? {
        return DataSupport.where("friend_id=? and delFlag=?", friendId, "false")
            .findFirst(FriendInfo::class.java)
    }

    /**
     * Unlike getFriendInfo, this also returns friends whose delFlag is not "false".
     */
    fun getFriendInfoNoDelFlag(friendId: String): FriendInfo? {
        return DataSupport.where("friend_id=?", friendId).findFirst(FriendInfo::class.java)
    }

    fun deleteAll() {
        DataSupport.deleteAll(FriendInfo::class.java)
    }

    /**
     * Lists friends that are neither deleted nor blacklisted; getFriendsCount counts the same set.
     */
    fun getFriends(): List<FriendInfo> {
        return DataSupport.where("delflag=? and blacklistFlag=?", "false", "false")
            .find(FriendInfo::class.java)
    }

    fun getFriendsCount(): Int {
        return DataSupport.select("roomId").where("delflag=? and blacklistFlag=?", "false", "false")
            .count(FriendInfo::class.java)
    }


    fun getFriend(roomId: String): FriendInfo? {
        return DataSupport.where("roomId = ?", roomId).findFirst(FriendInfo::class.java)
    }

    fun getFriendInfoFromCrypto(roomId: String): FriendInfo? {
        return DataSupport.where("cryptoRoomId=? and delFlag=?", roomId, "false")
            .findFirst(FriendInfo::class.java)
    }

    /**
     * A null roomId gives false.
     */
    fun isOffical(roomId: String?): Boolean {
        return roomId == OFFICIAL_ROOMID
    }


    /**
     * Always clears the table first, so a null or empty list leaves no verification entries
     * behind.
     */
    fun updateVerifyInfo(rows: List<AddFriendBean>?) {
        DataSupport.deleteAll(AddFriendBean::class.java)
        if ((rows?.size ?: 0) > 0) {
            rows?.forEach {
                it.save()
            }
        }
    }

    /**
     * Matches query as a substring of showName or mobile. A null query becomes the text "null"
     * inside the pattern.
     */
    fun getFriendInfoFromSearch(query: String?): List<FriendInfo> {
        return DataSupport.where(
            "(showName like ? or mobile like ?) and delflag=? and blacklistFlag = ?  ",
            "%" + query + "%", "%" + query + "%", "false", "false"
        ).find(FriendInfo::class.java)
    }

    fun getVerifyInfo(): List<AddFriendBean> {
        return DataSupport.findAll(AddFriendBean::class.java)
    }


}
