package com.rendara.bluebean

import android.app.Activity

import com.rendara.aillo.common.listener.OnMessageCallback
import com.rendara.aillo.common.widget.ChatMore
import com.rendara.aillo.common.widget.InputBarLayout
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.model.MessageType

import helper.ChatHelper

import rx_activity_result2.RxActivityResult

class InputItemClickListener(
    private val layout: InputBarLayout,
    private val activity: GroupChatActivity
) :
    ChatMore.OnMoreItemClickListener {
    override fun onFileClick() {
        FileRecentActivity.start(activity)
    }

    override fun onLocationClick() {
        layout.chatMore?.startLocation(activity.groupInfo?.roomId
            ?: "", null, object : OnMessageCallback {
            override fun onMessage(message: ChatMessage) {
                activity.sendUtils?.let {
                    it.sendMessageThree(MessageType.LOCATION, message)
                }
            }

        })
    }

    override fun onContactCardClick() {
        RxActivityResult.on(activity)
            .startIntent(SelectFriendListActivity.initIntent(activity))
            .subscribe { result ->
                if (result.resultCode() == Activity.RESULT_OK) {
                    val friendInfo = SelectFriendListActivity.getIntent(result.data())
                    val message = ChatHelper.createFriendCardMessage(
                        null,
                        activity.groupInfo?.roomId, friendInfo
                    )
                    activity.sendUtils?.let {
                        it.sendMessageThree(
                            MessageType.TEXT, message
                        )
                    }
                }
            }
    }
}
