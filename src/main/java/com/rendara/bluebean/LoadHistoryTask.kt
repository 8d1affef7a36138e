/*
 * First load of a history view. It reads minTimes and maxTimes from the launching intent, using -1
 * when either is absent, and stores them on the activity before querying, so later loads see these
 * bounds. The messages between the bounds are appended to the adapter and their IDs recorded. On
 * the UI thread it then refreshes and calls loadHistoryMore.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.ext.AsyncContext
import com.rendara.aillo.core.database.dao.MessageDao

internal class LoadHistoryTask(private val activity: GroupChatActivity) : (AsyncContext<GroupChatActivity>) -> Unit {

    override fun invoke(receiver: AsyncContext<GroupChatActivity>) {
        activity.minTimestamp = activity.intent.getLongExtra("minTimes", -1)
        activity.maxTimestamp = activity.intent.getLongExtra("maxTimes", -1)
        val list = MessageDao.getHistoryMessage(activity.roomId, activity.minTimestamp, activity.maxTimestamp)
        //先加入RecyclerView的适配器
        activity.chatAdapter.addAll(list)
        //记录聊天记录的ID
        activity.setMessageIds(list!!)
        // The refresh runs before loadHistoryMore, so the first page is shown before more is
        // requested.
        activity.runOnUiThread {
            //刷新数据
            activity.chatAdapter.notifyDataSetChanged()
            //接着加载更多
            activity.loadHistoryMore()
        }
    }
}
