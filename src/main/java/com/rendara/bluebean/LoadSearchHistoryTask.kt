/*
 * Opens the chat at a message picked from search results. When the intent carries a ChatMessage
 * under "message", it runs two queries around that message's timestamp and appends both batches to
 * the adapter. On the UI thread it then refreshes and scrolls to that message. Without the extra
 * it does nothing.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.ext.AsyncContext
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.dao.MessageDao

internal class LoadSearchHistoryTask(private val activity: GroupChatActivity) : (AsyncContext<GroupChatActivity>) -> Unit {

    override fun invoke(receiver: AsyncContext<GroupChatActivity>) {
        //如果有message实体，说明从搜索聊天记录那里跳转过来的.
        if (activity.intent.hasExtra("message")) {
            activity.historyMessage = activity.intent.getSerializableExtra("message") as ChatMessage
            //根据相对关系查找
            activity.minTimestamp = activity.historyMessage?.timestamp ?: 0
            val resultFormAfter = MessageDao.getHistoryMessageFromChat(activity.roomId, activity.minTimestamp)
            // The last row of this second query becomes the new minTimestamp; if the query returns
            // null or empty, minTimestamp stays at the searched message's time.
            val resultFromBefore = MessageDao.getHistoryMessageFromChatLimit(activity.roomId, activity.minTimestamp)
            if (!resultFromBefore.isNullOrEmpty()) {
                activity.minTimestamp = resultFromBefore[resultFromBefore.size - 1].timestamp
            }
            //先加入RecyclerView的适配器
            activity.chatAdapter.addAll(resultFormAfter)
            // The adapter order is the first query's rows followed by this second batch.
            activity.chatAdapter.addAll(resultFromBefore)
            activity.runOnUiThread {
                //然后刷新recyclerView数据show出来
                activity.chatAdapter.notifyDataSetChanged()
                //需要滑动到指定的item
                val index = activity.chatAdapter.data.indexOf(activity.historyMessage)
                if (index != -1) {
                    activity.linearLayoutManager?.scrollToPosition(index)
                }
            }
        }
    }
}
