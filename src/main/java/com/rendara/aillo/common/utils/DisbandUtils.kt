/*
 * Clears a chat room's local data on a background task and reports completion through a future.
 * With isConversation true, the group row gets status 1 and the conversation is kept but emptied.
 * Otherwise both rows are deleted. Then the messages from getMessageList are deleted one by one,
 * together with local files of those not sent by the current user. deleteChatMessage runs next,
 * and only after that is the future set to true.
 */
package com.rendara.aillo.common.utils

import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.file
import com.rendara.aillo.common.listener.ListenableFuture
import com.rendara.aillo.common.listener.SettableFuture

import com.rendara.aillo.core.database.dao.ConversationDao
import com.rendara.aillo.core.database.dao.GroupDao
import com.rendara.aillo.core.database.dao.MessageDao

object DisbandUtils {

    /**
     * Read once on first use. Later changes to the stored id are not seen.
     */
    private val userId: String by lazy { AppSharePre.getId() }

    fun delete(roomId: String, isConversation: Boolean = false): ListenableFuture<Boolean> {
        val future = SettableFuture<Boolean>()
        doAsync {
            if (isConversation) {
                GroupDao.getGroupInfo(roomId)?.run {
                    status = 1
                    replaceSave()
                }
                ConversationDao.getConversation(roomId)?.run {
                    content = ""
                    onlineMessage = 0
                    replaceSave()
                }
                ConversationDao.updateConversation(roomId, "")
            } else {
                GroupDao.delete(roomId)
                ConversationDao.deleteConversation(roomId)
            }
            MessageDao.getMessageList(roomId)?.forEach {
                if (it.sender != userId) {
                    val file = it.local_path?.file()
                    if (file != null && file.exists())
                        file.delete()
                }
                it.delete()
            }
            MessageDao.deleteChatMessage(roomId)
            future.set(true)
        }
        return future
    }
}
