/*
 * Queries and updates TmpConversation rows, one per room, mostly ordered by newest timestamp. The
 * hidden column ("1"/"0") follows a friend's blacklist flag, and isEncrypted splits ordinary from
 * encrypted conversations. getConversations asks CryptoSettingDao whether to show only ordinary
 * ones.
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.Conversation
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.TmpConversation

import org.litepal.crud.DataSupport

object TmpConversationDao {

    fun getConversation(roomId: String): TmpConversation? {
        return DataSupport.where("roomId=?", roomId).findFirst(TmpConversation::class.java)
    }

    /**
     * Applies the friend's blacklist flag to both the plain room and the crypto room; a null
     * friend or null room id is skipped.
     */
    fun updateConversationBlack(
        friendInfo: FriendInfo?
    ) {

        if (friendInfo != null) {
            friendInfo.roomId?.let { roomId ->
                saveConversationBlackFlag(
                    roomId, friendInfo.blacklistFlag
                )
            }
        }
        if (friendInfo != null) {
            friendInfo.cryptoRoomId?.let { roomId ->
                saveConversationBlackFlag(
                    roomId, friendInfo.blacklistFlag
                )
            }
        }
    }

    /**
     * 获取未读（在线或离线未读）
     */

    fun getUnReadConversation(): List<TmpConversation> {
        // A conversation counts as unread when either counter is non-zero.
        return DataSupport.where("msgNum !=? or onlineMessage != ?", "0", "0")
            .order("timestamp desc")
            .find(TmpConversation::class.java)
    }

    fun getConversationsFromForward(): List<TmpConversation> {
        return DataSupport.where("isEncrypted = ? and hidden = ?", "0", 0.toString())
            .order("timestamp desc")
            .find(TmpConversation::class.java)
    }

    fun getConversationsToOrdinary(): List<TmpConversation> {
        return DataSupport.where("hidden=? and isEncrypted = ?", 0.toString(), "0")
            .order("timestamp desc").find(TmpConversation::class.java)
    }

    /**
     *  获取会话列表，隐藏时只取普通会话
     */
    fun getConversations(): List<TmpConversation> {
        val isHide = CryptoSettingDao.isHidden()
        if (isHide) {
            return getConversationsToOrdinary()
        } else {
            return DataSupport.order("timestamp desc").find(TmpConversation::class.java)
        }
    }

    fun getConversationsToEncrypted(): List<TmpConversation> {
        return DataSupport.where("hidden=? and isEncrypted = ?", 0.toString(), "1")
            .order("timestamp desc").find(TmpConversation::class.java)
    }

    /**
     * Marks the room's chat messages as deleted and removes matching rows from Conversation.
     * deleteConversationFromRoom is what removes TmpConversation rows.
     */
    fun deleteConversation(conversation: List<TmpConversation>) {
        for (tmp in conversation) {
            deleteChatMessage(tmp.roomId)
            DataSupport.deleteAll(Conversation::class.java, "roomId=?", tmp.roomId)
        }
    }

    fun deleteConversationFromRoom(conversation: List<String>) {
        for (roomId in conversation) {
            DataSupport.deleteAll(TmpConversation::class.java, "roomId=?", roomId)
        }
    }

    fun deleteConversation(roomID: String) {
        getConversation(roomID)?.delete()
    }

    fun updateConversation(roomID: String, text: String) {

        val conversation = getConversation(roomID)
        conversation?.apply {
            content = (text)
        }?.replaceSave()
    }

    /**
     * This is a soft delete: updateAll sets isDelete to "1" on every ChatMessage in the room
     * instead of removing the rows.
     */
    private fun deleteChatMessage(roomId: String) {
        val rec = ChatMessage()
        rec.isDelete = (1.toString())
        rec.updateAll("roomId=?", roomId)
    }

    /**
     * Only the exact string "true" sets hidden to "1"; null or any other value gives "0". If no
     * conversation exists, nothing is saved.
     */
    private fun saveConversationBlackFlag(roomID: String, flag: String?) {
        val conversation = getConversation(roomID)
        conversation?.apply {
            hidden = (if (flag == "true") "1" else "0")
        }?.replaceSave()
    }

    fun generateFileAssistant() {
        Conversation()
    }
}
