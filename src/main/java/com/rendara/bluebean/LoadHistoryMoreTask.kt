/*
 * Background task that loads older messages for the room below maxTimestamp and prepends them at
 * index 0 of the adapter. It then records their IDs and refreshes the list.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.ext.AsyncContext
import com.rendara.aillo.core.database.dao.MessageDao

internal class LoadHistoryMoreTask(private val activity: GroupChatActivity) : (AsyncContext<GroupChatActivity>) -> Unit {

    override fun invoke(receiver: AsyncContext<GroupChatActivity>) {
        val result = MessageDao.getHistoryMessageFromChat(activity.roomId, activity.maxTimestamp)
        //先加入RecyclerView的适配器
        activity.chatAdapter.addAll(0, result)
        //将历史的聊天信息的ID添加到列表
        activity.setMessageIds(result!!)
        // Only the notify call is posted to the UI thread; the adapter list itself was changed on
        // the worker thread.
        activity.runOnUiThread { activity.chatAdapter.notifyDataSetChanged() }
    }
}
