package com.rendara.bluebean

import com.rendara.aillo.common.ext.AsyncContext
import com.rendara.aillo.core.database.ChatMessage

import helper.ChatHelper

import kotlin.jvm.internal.Ref

import org.litepal.crud.DataSupport

class GetHistoryFromDatabase(
    val activity: GroupChatActivity,
    val isScroll: Boolean
) : Function1<AsyncContext<GroupChatActivity>, Unit> {

    override fun invoke(receiver: AsyncContext<GroupChatActivity>) {
        var unReadCount = 0

        if (activity.isFirst) {
            activity.isFirst = false
            unReadCount = DataSupport.select("unReadMessage")
                .where("unReadMessage=1 and roomId=?", activity.groupInfo?.roomId)
                .count(ChatMessage::class.java)
        }
        var limit = 20
        if (unReadCount > 20) {
            limit = unReadCount + 10
        }

        val list = DataSupport.where("roomid=? and isDelete=?", activity.groupInfo?.roomId, 0.toString()).order("timestamp desc")
            .offset(activity.index).limit(limit).find(ChatMessage::class.java)
        if (list.size > 0) {
            if (list.size < 20) {
                activity.isRequestData = false
                activity.index += list.size
            } else {
                activity.isRequestData = true
                activity.index += limit
            }

            activity.chatAdapter.addAll(list)
            activity.setMessageIds(list)
            activity.runOnUiThread(GetHistoryRunnable(this, Ref.IntRef().apply { element = unReadCount }))
        } else {
            if (activity.groupInfo?.isEncryptGroup == 1) {
                //创建加密消息
                ChatHelper.createCryptoGroupSystemMessage(activity.groupInfo?.roomId)
            }
            activity.runOnUiThread(GetHistoryNoMoreDataRunnable(this))
        }

        activity.runOnUiThread(GetHistoryFinishRefreshRunnable(this))
        activity.initEventBus()
    }

}
