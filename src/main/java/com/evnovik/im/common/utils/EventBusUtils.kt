/*
 * Wraps posts to the default EventBus so that screens receive updates as MessageEvent objects.
 * Each event names a target screen and an action string first. Extra data travels either as
 * further constructor arguments or in fields set inside apply before the post. Methods that post
 * two events always post them in the order written.
 */
package com.evnovik.im.common.utils

import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.model.InputModel
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.RoomMessages
import org.greenrobot.eventbus.EventBus

object EventBusUtils {

    fun updateChatMessage(message: ChatMessage?) {
        EventBus.getDefault().post(MessageEvent("chatActivity", "updateCurrentMessages", message))
    }

    fun updateClosedVideoRoom(message: ChatMessage) {
        EventBus.getDefault().post(MessageEvent("videoActivity", "leave_room", message))
    }

    fun updateConnectState(type: Int) {
        // type is set on the event before it is posted, so subscribers read the connection state
        // from the event itself.
        EventBus.getDefault().post(MessageEvent("indexActivity", "messageStartRefresh", null)
                .apply { this.type = type })
    }

    fun updateConnectStateFromChat(type: Int) {
        // The same state goes to both the single and the group chat screens, as two separate
        // events.
        EventBus.getDefault().post(MessageEvent("chatActivity", "connect_state", null)
                .apply { this.type = type })
        EventBus.getDefault().post(MessageEvent("GroupChatActivity", "connect_state", null)
                .apply { this.type = type })
    }

    fun updateConversation(room: String) {
        EventBus.getDefault().post(MessageEvent("chatFragment", "updateLastMessage")
                .apply { this.roomId = room })
    }

    /**
     * With the null default, both events are still posted, and the second carries no conversation.
     */
    fun updateConversationAndCount(conversation: Conversation? = null) {
        EventBus.getDefault().post(MessageEvent("mainActivity", "updateMessage", null))
        EventBus.getDefault().post(MessageEvent("chatFragment", "updateConversation").apply {
            this.conversation = conversation
        })
    }

    fun updateDisbandGroup(message: ChatMessage?) {
        EventBus.getDefault().post(MessageEvent("GroupChatActivity", "disband_group", message))
    }

    fun updateExpiringMessages(roomMessage: RoomMessages) {
        EventBus.getDefault().post(MessageEvent("chatActivity", "updateExpiringMessages")
                .apply { this.roomMessages = roomMessage })
    }

    fun updateGroupOfflineMessage(type: Int, roomId: String) {
        EventBus.getDefault().post(MessageEvent("GroupChatActivity", "updateOfflineMessage", type, roomId))
    }

    fun updateInputMessage(model: InputModel) {
        EventBus.getDefault().post(MessageEvent("chatActivity", "updateInputType")
                .apply { this.inputModel = model })
    }

    fun updateMessageCount() {
        EventBus.getDefault().post(MessageEvent("mainActivity", "updateMessage"))
    }

    /**
     * The temporary list item is removed first, then the main screen is told about the acceptance.
     */
    fun updateMessageFromVerifyList(message: ChatMessage?) {
        EventBus.getDefault().post(MessageEvent("tmp_chat_box", "deleteTmpListItem", message))
        EventBus.getDefault().post(MessageEvent("mainActivity", "agreeWithYou", null))
    }

    fun updateSingleOfflineMessage(type: Int, roomId: String) {
        EventBus.getDefault().post(MessageEvent("chatActivity", "updateOfflineMessage", type, roomId))
    }

    /**
     * This overload takes no room and posts updateConversation with no conversation attached,
     * unlike updateConversation(room), which posts updateLastMessage with a room id.
     */
    fun updateConversation() {
        EventBus.getDefault().post(MessageEvent("chatFragment", "updateConversation"))
    }
}
