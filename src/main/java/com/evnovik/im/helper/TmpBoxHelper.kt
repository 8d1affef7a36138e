/*
 * Sets up a chat with someone who is not a friend. getRoomId fetches the room id in the background
 * through RoomIdSender. getStrangerInfo builds that person's FriendInfo, adds a notice message to
 * the room the first time, and upserts the matching temporary conversation row.
 */
package com.evnovik.im.helper

import android.content.Context

import com.evnovik.im.R
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.TmpConversation
import com.evnovik.im.core.database.dao.TmpConversationDao

import org.litepal.crud.DataSupport

object TmpBoxHelper {
    fun getRoomId(receiverId: String) {
        doAsync(task = RoomIdSender(receiverId))
    }

    fun getStrangerInfo(context: Context?, name: String?, receiver_id: String?, sex: String?, avatar: String?, uid: String?, roomId: Long?): FriendInfo {
        var info = FriendInfo()
        info.name = name
        info.friend_id = receiver_id
        info.sex = sex
        info.avatar = avatar
        info.uid = uid
        info.roomId = "$roomId"

        // The notice message is added only when the room has no stored messages, so repeated calls
        // for the same room add it once; context must be non-null on that path or the !! throws.
        val roomChatMessages = DataSupport.where("roomid = ?", roomId.toString()).find(ChatMessage::class.java)
        if (roomChatMessages.size == 0) {
            val myChatMessage = ChatHelper.createTmpCueChatMessage(context!!.getString(R.string.no_friend_can_not_send), receiver_id, roomId.toString())
            myChatMessage.avatar = avatar
            myChatMessage.userName = name
            myChatMessage.sex = sex
            myChatMessage.uid = uid
            myChatMessage.route = "stranger" // 标记为陌生人的聊天room
            MessageHelper.receiveNewsMessage(myChatMessage, false)
        }

        // An existing conversation for the room is reused, otherwise a new one is made, and
        // saveOrUpdate on roomid keeps one row per room.
        var tmpConversation = TmpConversationDao.getConversation(roomId.toString() ?: "")
        tmpConversation = tmpConversation ?: TmpConversation()
        // Falls back to a fixed label when showname is null.
        tmpConversation.name = info.showname ?: "陌生人"
        tmpConversation.avatar = info.avatar ?: ""
        tmpConversation.sex = info.sex
        tmpConversation.userId = info.friend_id
        tmpConversation.roomId = info.roomId
        tmpConversation.saveOrUpdate("roomid=?", roomId.toString() ?: "")
        return info
    }
}
