/*
 * Each method builds a MessageEvent from fixed string literals plus its own arguments and posts it
 * to the default EventBus. The bus delivers it to the subscribers registered for that event type.
 * Offline-message updates pass the count and room id, and the disband notice passes the
 * ChatMessage, which may be null.
 */
package com.rendara.aillo.common.utils

import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.model.MessageEvent

import org.greenrobot.eventbus.EventBus

object EventBusUtils {
    /**
     * 刷新会话
     */
    fun updateConversation() {
        EventBus.getDefault().post(MessageEvent("chatFragment", "updateConversation"))
    }

    /**
     * 通知单聊页面更新离线消息
     */
    fun updateSingleOfflineMessage(size: Int, roomId: String) {
        EventBus.getDefault().post(MessageEvent("chatActivity", "updateOfflineMessage", size, roomId))
    }

    /**
     * 通知群聊页面更新离线消息
     */
    fun updateGroupOfflineMessage(size: Int, roomId: String) {
        EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateOfflineMessage", size, roomId))
    }

    /**
     * 通知群聊界面群聊解散
     */
    fun updateDisbandGroup(chatMessage: ChatMessage?) {
        EventBus.getDefault().post(MessageEvent("GroupChatActivity", "disband_group", chatMessage))
    }
}
