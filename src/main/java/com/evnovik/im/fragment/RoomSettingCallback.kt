/*
 * On a room setting response, saves the record under the conversation's room, updates the
 * conversation from it, then posts a conversation update event.
 */
package com.evnovik.im.fragment

import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.listener.BaseRequestCallback

internal class RoomSettingCallback(private val conversation: Conversation) : BaseRequestCallback<RoomSettingRecords>() {

    override fun onSuccess(model: RoomSettingRecords) {
        model.apply {
            // The roomId is set before replaceSave, so the saved record carries this room's id.
            roomId = conversation.roomId
            replaceSave()
        }

        ConversationDao.updateConversation(conversation, model)
        EventBusUtils.updateConversation()
    }
}
