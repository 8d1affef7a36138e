/*
 * Each callback of the chat's more panel starts one flow against the owning ChatActivity. File
 * opens the recent-files screen. Location and contact card build a ChatMessage for the friend's
 * room and send it through the activity's sendUtils, as LOCATION and CARD.
 */
package com.evnovik.im.activity

import android.app.Activity
import com.evnovik.im.common.listener.OnMessageCallback
import com.evnovik.im.common.widget.ChatMore
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ChatHelper
import kotlinx.android.synthetic.main.activity_chat.*
import rx_activity_result2.RxActivityResult

/**
 * The one-to-one chat's "more" panel: a file comes back to ChatActivity.onActivityResult
 * (PICK_DOCUMENT); a place and a friend's card are sent to the friend at once.
 */
class ChatMoreAction(private val activity: ChatActivity) : ChatMore.OnMoreItemClickListener {
    override fun onFileClick() {
        // Without friendInfo the picker opens as not encrypted.
        FileRecentActivity.start(activity, activity.friendInfo?.isEncrypted ?: false)
    }

    override fun onLocationClick() {
        // A null ROOM_ID is passed as an empty room id.
        activity.llChatBar.getChatMore().startLocation(activity.ROOM_ID ?: "", activity.friendInfo?.friend_id, object : OnMessageCallback {
            override fun onMessage(message: ChatMessage) {
                activity.sendUtils?.sendMessageThree(MessageType.LOCATION, message)
            }
        })
    }

    override fun onContactCardClick() {
        RxActivityResult.on(activity)
            .startIntent(SelectFriendListActivity.initIntent(activity, activity.friendInfo?.friend_id))
            .subscribe { result ->
                if (result.resultCode() == Activity.RESULT_OK) {
                    val friendInfo = SelectFriendListActivity.getIntent(result.data())
                    val message = ChatHelper.createFriendCardMessage(activity.friendInfo?.friend_id, activity.ROOM_ID, friendInfo)
                    // When sendUtils is null the card is built but not sent.
                    activity.sendUtils?.sendMessageThree(MessageType.CARD, message)
                }
            }
    }
}
