/*
 * Loads a bounded range of stored messages for the chat room into the activity's adapter and then
 * asks for more history. The range comes from intent extras, and the event bus is set up only
 * after this load.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.ext.AsyncContext
import com.rendara.aillo.core.database.dao.MessageDao

internal class LoadHistoryFunction(private val chatActivity: ChatActivity) : (AsyncContext<ChatActivity>) -> Unit {

    override fun invoke(ac: AsyncContext<ChatActivity>) {
        // A missing extra gives -1 for either bound, which is passed unchanged to the query.
        chatActivity.minTimestamp = chatActivity.intent.getLongExtra("minTimes", -1)
        chatActivity.maxTimestamp = chatActivity.intent.getLongExtra("maxTimes", -1)
        val chatMessages = MessageDao.getHistoryMessage(
                chatActivity.ROOM_ID,
                chatActivity.minTimestamp,
                chatActivity.maxTimestamp
        )
        chatActivity.chatAdapter.addAll(chatMessages)
        chatActivity.messageIds = chatMessages!!
        // The adapter refresh and the follow-up loadHistoryMore call are posted to the UI thread,
        // so loadHistoryMore starts after the range above is shown.
        chatActivity.runOnUiThread {
            chatActivity.chatAdapter.notifyDataSetChanged()
            chatActivity.loadHistoryMore()
        }
        chatActivity.initEventBus()
    }

}
