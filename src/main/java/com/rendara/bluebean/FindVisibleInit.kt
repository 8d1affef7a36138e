package com.rendara.bluebean

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.core.database.ChatMessage

import org.litepal.crud.DataSupport

class FindVisibleInit(val activity: GroupChatActivity, private val unReadCount: Int) : Runnable {

    override fun run() {
        val pos = activity.linearLayoutManager?.findLastVisibleItemPosition() ?: 0
        if (unReadCount == 0) {
            return
        }
        if (pos >= activity.chatAdapter.itemCount - 1) {
            return
        }
        if (pos < unReadCount) {
            activity.isReadMessage = true
            activity.findViewById<RelativeLayout>(R.id.flUnreadMessages).visibility =
                View.VISIBLE
            activity.lastVisiMessage = DataSupport.where(
                "sender != ? and unReadMessage = 1 and roomId=? and isDelete = 0",
                AppSharePre.getId(),
                activity.roomId
            ).findFirst(ChatMessage::class.java)
            val unReadMes =
                "$unReadCount${activity.getString(R.string.unread_messages)}"
            activity.findViewById<TextView>(R.id.tvUnReadMessages).text = unReadMes
            activity.findViewById<RelativeLayout>(R.id.flUnreadMessages).setOnClickListener(
                FindVisibleInitOnClick(
                    this,
                    pos
                )
            )
        }
    }

}
