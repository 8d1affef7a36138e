/*
 * Loads one page of a group's chat messages from the LitePal database inside an AsyncContext. It
 * reads and updates the activity's paging state (isFirst, index, isRequestData) and adds the rows
 * to the adapter. It then posts UpdateMessageListRunnable, or HideRefreshRunnable when no rows
 * came back, and finally FinishRefreshRunnable to the UI thread, before calling initEventBus.
 */
package com.evnovik.im.activity

import com.evnovik.im.common.ext.AsyncContext
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.helper.ChatHelper

import kotlin.jvm.internal.Ref

import org.litepal.crud.DataSupport

class LoadMessagesTask(
    val activity: GroupChatActivity,
    val isScroll: Boolean
) : (AsyncContext<GroupChatActivity>) -> Unit {

    override fun invoke(receiver: AsyncContext<GroupChatActivity>) {
        val unreadCount = Ref.IntRef()
        unreadCount.element = 0

        // Unread messages are counted only on the first load; later pages use 0.
        if (activity.isFirst) {
            activity.isFirst = false
            unreadCount.element = DataSupport.select("unReadMessage")
                .where("unReadMessage=1 and roomId=?", activity.groupInfo?.roomId)
                .count(ChatMessage::class.java)
        }
        var limit: Int
        // A large unread backlog widens the page so the unread rows fit: 35 unread gives a limit
        // of 45, and 20 or fewer gives 20.
        if (unreadCount.element > 20) {
            limit = 10 + unreadCount.element
        } else {
            limit = 20
        }
        if (activity.groupInfo != null && activity.groupInfo!!.isEncryptGroup == 1) {
            ChatHelper.createCryptoGroupSystemMessage(
                activity.groupInfo?.roomId
            )
        }
        val temp = DataSupport.where("roomid=? and isDelete=?", activity.groupInfo?.roomId, 0.toString())
            .order("timestamp desc")
            .offset(activity.index)
            .limit(limit)
            .find(ChatMessage::class.java)
        if (temp.isNotEmpty()) {
            // A page under 20 rows counts as the last and advances index by the rows returned,
            // e.g. from 40 to 47; otherwise index advances by limit.
            if (temp.size < 20) {
                activity.isRequestData = false
                activity.index = activity.index + temp.size
            } else {
                activity.isRequestData = true
                activity.index = activity.index + limit
            }
            activity.runOnUiThread { activity.chatAdapter.addAll(temp) }
            activity.setMessageIds(temp)
            // The adapter fill, the notify and the scroll are posted to the UI thread.
            activity.runOnUiThread(UpdateMessageListRunnable(this, unreadCount))
        } else {
            activity.runOnUiThread(HideRefreshRunnable(this))
        }

        activity.runOnUiThread(FinishRefreshRunnable(this))
        activity.initEventBus()
    }
}
