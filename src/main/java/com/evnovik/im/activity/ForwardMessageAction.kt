package com.evnovik.im.activity

import com.evnovik.im.core.database.ChatMessage

/**
 * Forward from the group chat's message menu, once the message's file is on this device: opens
 * the forward screen with it.
 */
class ForwardMessageAction(private val activity: GroupChatActivity) : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {
        ForwardLinkActivity.start(activity, message)
    }
}
