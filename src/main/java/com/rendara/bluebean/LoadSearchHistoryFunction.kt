/*
 * Opens the chat at a message passed in from a search result. It loads messages from that
 * message's timestamp plus a limited batch, shows both, and scrolls to the chosen message.
 * minTimestamp is left pointing at the last loaded message.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.ext.AsyncContext
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.dao.MessageDao

internal class LoadSearchHistoryFunction(private val chatActivity: ChatActivity) : (AsyncContext<ChatActivity>) -> Unit {

    override fun invoke(ac: AsyncContext<ChatActivity>) {
        // Without a "message" extra, nothing is loaded and the event bus is not set up.
        if (chatActivity.intent.hasExtra("message")) {
            chatActivity.historyMessage = chatActivity.intent.getSerializableExtra("message") as ChatMessage
            // A null history message gives a start timestamp of 0.
            chatActivity.minTimestamp = chatActivity.historyMessage?.timestamp ?: 0
            val historyMessageFromChat = MessageDao.getHistoryMessageFromChat(chatActivity.ROOM_ID, chatActivity.minTimestamp)
            val historyMessageFromChatLimit = MessageDao.getHistoryMessageFromChatLimit(chatActivity.ROOM_ID, chatActivity.minTimestamp)
            // After this, minTimestamp holds the timestamp of the last message in the limited
            // batch; an empty or null batch leaves it at the searched message's timestamp.
            historyMessageFromChatLimit?.apply {
                if (!this.isEmpty()) {
                    chatActivity.minTimestamp = this[this.size - 1].timestamp
                }
            }
            // The unlimited result goes in first and the limited batch is appended after it.
            chatActivity.chatAdapter.addAll(historyMessageFromChat)
            chatActivity.chatAdapter.addAll(historyMessageFromChatLimit)
            chatActivity.runOnUiThread {
                chatActivity.chatAdapter.notifyDataSetChanged()
                // indexOf matches by equals, so the message deserialized from the intent must
                // equal an adapter item; -1 means no match and no scroll.
                val indexOf = chatActivity.chatAdapter.data.indexOf(chatActivity.historyMessage)
                if (indexOf != -1) {
                    chatActivity.linearLayoutManager?.scrollToPosition(indexOf)
                }
            }
            chatActivity.initEventBus()
        }
    }

}
