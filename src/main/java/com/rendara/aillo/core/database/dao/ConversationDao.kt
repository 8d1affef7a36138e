/*
 * Looks up, lists, updates and deletes Conversation rows keyed by roomId. Most listings order by
 * timestamp, newest first. getConversations consults CryptoSettingDao's hidden flag to decide
 * whether encrypted and hidden conversations appear. Blacklisting a friend sets the hidden flag on
 * both of that friend's rooms. Deleting a list of conversations first marks their chat messages as
 * deleted.
 */
package com.rendara.aillo.core.database.dao

import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.Conversation
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.model.ConversationType

import org.litepal.crud.DataSupport

object ConversationDao {

    fun getConversation(roomId: String?): Conversation? {
        return DataSupport.where("roomId=?", roomId).findFirst(Conversation::class.java)
    }

    fun updateConversationBlack(friendInfo: FriendInfo?) {
        friendInfo?.roomId?.let {
            saveConversationBlackFlag(it, friendInfo.blacklistFlag)
        }
        friendInfo?.cryptoRoomId?.let {
            saveConversationBlackFlag(it, friendInfo.blacklistFlag)
        }
    }

    /**
     * Returns only unencrypted, unhidden conversations, leaving out the temporary chat box and
     * system notification types.
     */
    fun getConversationsFromForward(): List<Conversation> {
        return DataSupport.where(
            "isEncrypted = ? and hidden = ? and chatType != ? and chatType != ?", "0",
            0.toString(),
            ConversationType.TMP_CHAT_BOX.value,
            ConversationType.SYSTEM_NOTIFICATION.value
        ).order("timestamp desc").find(Conversation::class.java)
    }

    fun getConversationsToOrdinary(): List<Conversation> {
        return DataSupport.where("hidden=? and isEncrypted = ?", 0.toString(), "0")
            .order("timestamp desc").find(Conversation::class.java)
    }

    /**
     * When the crypto hidden flag is set, this returns the same list as
     * getConversationsToOrdinary; otherwise it returns every conversation.
     */
    fun getConversations(): List<Conversation> {
        return if (CryptoSettingDao.isHidden()) {
            getConversationsToOrdinary()
        } else {
            DataSupport.order("timestamp desc").find(Conversation::class.java)
        }
    }

    fun getConversationsToEncrypted(): List<Conversation> {
        return DataSupport.where("hidden=? and isEncrypted = ?", 0.toString(), "1")
            .order("timestamp desc").find(Conversation::class.java)
    }

    /**
     * For each conversation, its messages are flagged with isDelete rather than removed, and then
     * the conversation row itself is deleted.
     */
    fun deleteConversation(list: List<Conversation>) {
        list.forEach {
            deleteChatMessage(it.roomId)
            DataSupport.deleteAll(Conversation::class.java, "roomId=?", it.roomId)
        }
    }

    /**
     * Removes only the conversation rows; the messages in those rooms are left untouched.
     */
    fun deleteConversationFromRoom(list: List<String>) {
        list.forEach {
            DataSupport.deleteAll(Conversation::class.java, "roomId=?", it)
        }
    }

    fun deleteConversation(roomId: String) {
        getConversation(roomId)?.delete()
    }

    fun updateConversation(roomId: String, content: String) {
        val conversation = getConversation(roomId)
        conversation?.run {
            this.content = content
            replaceSave()
        }
    }

    private fun deleteChatMessage(roomId: String) {
        val chatMessage = ChatMessage().apply {
            isDelete = 1.toString()
        }
        chatMessage.updateAll("roomId=?", roomId)
    }

    /**
     * Only the exact string "true" gives hidden "1"; any other value gives "0". A room with no
     * conversation is skipped.
     */
    private fun saveConversationBlackFlag(roomId: String, blackFlag: String) {
        val conversation = getConversation(roomId)
        conversation?.run {
            this.hidden = if (blackFlag == "true") 1.toString() else 0.toString()
            replaceSave()
        }
    }

    /**
     * Excludes the given room and room "100008", and keeps rows where either onlineMessage or
     * msgNum is "0". A conversation with no roomSetting is kept, while one whose setting is
     * shielded is dropped.
     */
    fun getUnReadConversations(roomId: String): List<Conversation> {
        val querydata = DataSupport.where(
            "roomId !=? and roomId != ? " +
                    "and (onlineMessage = ? or msgNum = ?)", roomId,
            "100008", "0", "0"
        ).find(Conversation::class.java)
        val filterNoBlockedList = mutableListOf<Conversation>()
        querydata.forEach { item ->
            if (item?.roomSetting != null) {
                if (!item.roomSetting.isShield) {
                    filterNoBlockedList.add(item)
                }
            } else {
                filterNoBlockedList.add(item)
            }
        }
        return filterNoBlockedList
    }
}
