/*
 * The group chat's more panel. Each callback starts one flow against the owning GroupChatActivity:
 * file opens the recent-files screen, location and contact card build a ChatMessage for the
 * group's room and send it through the activity's sendUtils. No friend id is passed anywhere, so
 * each message is addressed to the room as a whole.
 */
package com.evnovik.im.activity

import android.app.Activity

import com.evnovik.im.common.listener.OnMessageCallback
import com.evnovik.im.common.widget.ChatMore
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MessageType

import com.evnovik.im.helper.ChatHelper

import kotlinx.android.synthetic.main.activity_group_chat2.*
import rx_activity_result2.RxActivityResult

class GroupChatMoreClickListener(
    private val activity: GroupChatActivity
) :
    ChatMore.OnMoreItemClickListener {
    override fun onFileClick() {
        // Opened with only the activity, so no encryption flag is passed.
        FileRecentActivity.start(activity)
    }

    override fun onLocationClick() {
        // Nothing starts when chatMore is null. A missing groupInfo gives an empty room id.
        activity.llChatBar.chatMore?.startLocation(activity.groupInfo?.roomId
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
                    // The null friend id leaves the card addressed to the room alone.
                    val message = ChatHelper.createFriendCardMessage(
                        null,
                        activity.groupInfo?.roomId, friendInfo
                    )
                    activity.sendUtils?.let {
                        // The card goes out under MessageType.TEXT.
                        it.sendMessageThree(
                            MessageType.TEXT, message
                        )
                    }
                }
            }
    }
}
