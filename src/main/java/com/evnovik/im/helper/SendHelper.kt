/*
 * Posts EventBus events so that open chat screens and the conversation list refresh after a
 * message is sent, received or saved. An empty receiver marks a group message, and the event is
 * addressed to the group screen, otherwise to the one-to-one screen. saveChatMessage stores the
 * send state before notifyChatMessage runs. The isNeedNotify flag picks between updating the
 * stored conversation directly and handing the message to MessageHelper.receiveNewsMessage.
 */
package com.evnovik.im.helper

import android.text.TextUtils

import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType

import org.greenrobot.eventbus.EventBus

class SendHelper {



    /**
     * 发消息成功 刷新界面
     */
    fun notifyChatMessage(chatMessage: ChatMessage?, isNeedNotify: Boolean = false) {
        // A null message also has an empty receiver, so it is posted to the group screen.
        if (TextUtils.isEmpty(chatMessage?.receiver)) {
            val messageEvent = MessageEvent("GroupChatActivity", "updateChatMessage", chatMessage)
            // The event's isReSend carries isNeedNotify, not the message's own isReSend field.
            messageEvent.isReSend = isNeedNotify
            EventBus.getDefault().post(messageEvent)
        } else {
            val messageEvent = MessageEvent("chatActivity", "updateChatMessage", chatMessage)
            messageEvent.isReSend = isNeedNotify
            EventBus.getDefault().post(messageEvent)
        }

        if (!isNeedNotify) {
            if (chatMessage != null) {
                val roomid = chatMessage.roomid
                if (roomid != null) {
                    var conversation = ConversationDao.getConversation(roomid)
                    // An older message only touches the conversation if it is a delete. With a
                    // conversation timestamp of 1000, a normal message at 900 is skipped, while
                    // one at 1000 or a delete at 900 updates it.
                    if (conversation != null && (chatMessage.timestamp >= conversation.timestamp || chatMessage.type == MessageType.DELETE.type)) {
                        // send state 2 marks a failed send
                        conversation.setError(chatMessage.sendState == 2)
                        // A resent message still updates the error mark and the count event, but
                        // the conversation is not saved again.
                        if (!chatMessage.isReSend) {
                            conversation.replaceSave()
                        }
                        EventBusUtils.updateConversationAndCount(conversation)

                    }
                }
            }
        } else {
            // In this branch the conversation is left to MessageHelper instead of being updated
            // here.
            chatMessage?.let {
                MessageHelper.receiveNewsMessage(it, true)
            }
        }
    }

    /**
     * 更新指定roomId的最近消息列表 添加新会话
     * @param chatMessage
     */
    fun notifyConversation(chatMessage: ChatMessage, isNeedNotify: Boolean = true) {
        // Posts "updateMessage" rather than "updateChatMessage". Unlike notifyChatMessage, this
        // notifies MessageHelper by default.
        if (TextUtils.isEmpty(chatMessage.receiver)) {
            val messageEvent = MessageEvent("GroupChatActivity", "updateMessage", chatMessage)
            EventBus.getDefault().post(messageEvent)
        } else {
            val messageEvent = MessageEvent("chatActivity", "updateMessage", chatMessage)
            EventBus.getDefault().post(messageEvent)
        }
        if (isNeedNotify) {
            MessageHelper.receiveNewsMessage(chatMessage, true)
        }
    }

    /**
     * An empty list posts nothing.
     */
    fun notifyConversations(chatMessages: List<ChatMessage>, isNeedNotify: Boolean = true) {
        if (chatMessages.isNotEmpty()) {
            // Only the first message decides whether the list goes to the group screen or the
            // one-to-one screen.
            val firstMessage = chatMessages[0]
            if (firstMessage.receiver.isNullOrEmpty()) {
                val messageEvent = MessageEvent("GroupChatActivity", "updateMessageList")
                messageEvent.messages = chatMessages
                EventBus.getDefault().post(messageEvent)
            } else {
                val messageEvent = MessageEvent("chatActivity", "updateMessageList")
                messageEvent.messages = chatMessages
                EventBus.getDefault().post(messageEvent)
            }
            if (isNeedNotify) {
                // Only the last message goes to MessageHelper: for a list of three, that is index
                // 2.
                MessageHelper.receiveNewsMessage(chatMessages[chatMessages.size - 1], true)
            }
        }
    }

    /**
     * Only refreshes the open chat screen, and leaves conversations and MessageHelper untouched.
     */
    fun notifyReceiveChatMessage(chatMessage: ChatMessage) {
        if (TextUtils.isEmpty(chatMessage.receiver)) {
            val messageEvent = MessageEvent("GroupChatActivity", "updateChatMessage", chatMessage)
            EventBus.getDefault().post(messageEvent)
        } else {
            val messageEvent = MessageEvent("chatActivity", "updateChatMessage", chatMessage)
            EventBus.getDefault().post(messageEvent)
        }
    }

    /**
     * A null message is ignored. Otherwise the state is stored with save() before notifying, so
     * listeners see the saved sendState.
     */
    fun saveChatMessage(chatMessage: ChatMessage?, sendState: Int, isNeedNotify: Boolean = false) {
        if (chatMessage != null) {
            chatMessage.sendState = sendState
            chatMessage.save()
            notifyChatMessage(chatMessage, isNeedNotify)
        }
    }


    interface ForwardCallBack {

        fun onFailure(chatMessage: ChatMessage)

        fun onSuccess(chatMessage: ChatMessage)
    }
}
