/*
 * Loads further stored messages for the room using the activity's maxTimestamp and puts them ahead
 * of the rows already in the adapter.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.ext.AsyncContext
import com.rendara.aillo.core.database.dao.MessageDao

internal class LoadHistoryMoreFunction(private val chatActivity: ChatActivity) : (AsyncContext<ChatActivity>) -> Unit {
    override fun invoke(ac: AsyncContext<ChatActivity>) {
        val chatMessages = MessageDao.getHistoryMessageFromChat(
            chatActivity.ROOM_ID, chatActivity.maxTimestamp
        )
        // Index 0 places the new batch above the current list instead of appending it.
        chatActivity.chatAdapter.addAll(0, chatMessages)
        chatActivity.messageIds = chatMessages!!
        chatActivity.runOnUiThread { chatActivity.chatAdapter.notifyDataSetChanged() }
    }
}
