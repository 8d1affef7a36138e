/*
 * Clears a chat room from local storage off the caller's thread and reports the outcome through a
 * SettableFuture. A soft delete keeps the group row with status 1 and blanks the conversation,
 * while a hard delete removes both rows. Every message of the room is then removed, and future.set
 * runs last, so listeners see the finished state.
 */
package com.evnovik.im.common.utils

import com.evnovik.im.common.ext.file
import com.evnovik.im.common.listener.SettableFuture
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.MessageDao

internal class DeleteRunnable(
    private val softDelete: Boolean,
    private val roomId: String,
    private var result: Boolean,
    private val future: SettableFuture<Boolean>
) : Runnable {
    override fun run() {
        if (softDelete) {
            val roomInfo = GroupDao.getGroupInfo(roomId)
            if (roomInfo != null) {
                roomInfo.status = 1
                roomInfo.replaceSave()
                ConversationDao.getConversation(roomId)?.let { cvs ->
                    cvs.content = ""
                    cvs.onlineMessage = 0
                    cvs.replaceSave()
                }
                result = true
                ConversationDao.updateConversation(roomId, "")
            } else {
                // With no group row to mark, the future reports false and the conversation row is
                // removed outright.
                result = false
                ConversationDao.deleteConversation(roomId)
            }
        } else {
            // result is not assigned on this path, so the future carries the value given to the
            // constructor.
            GroupDao.delete(roomId)
            ConversationDao.deleteConversation(roomId)
        }
        val list: List<ChatMessage>? = MessageDao.getMessageList(roomId)
        if (list != null) {
            for (msg in list) {
                // Local files of messages received from others are removed with the message
                if (msg.sender != DisbandUtils.userId) {
                    val file = msg.local_path?.file()
                    if (file?.exists() == true) {
                        file.delete()
                    }
                }
                msg.delete()
            }
        }
        MessageDao.deleteChatMessage(roomId)
        future.set(result)
    }
}
