package com.evnovik.im.activity

import com.evnovik.im.core.database.User
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ChatHelper

/**
 * Sends the group chat's input as a text message; the User spans in the input mark the @ mentions.
 */
internal class SendTextAction(private val callback: InputBarCallback) : () -> Unit {
    override fun invoke() {
        val activity = callback.activity
        val text = activity.chatInput.text ?: return
        val message = ChatHelper.createTextMessage(text.toString(), null, activity.getRoomId())
        val mentions = text.getSpans(0, text.length, User::class.java)
        if (!mentions.isNullOrEmpty()) message.atModelList = mentions.toList()
        activity.sendUtils?.sendMessageThree(MessageType.TEXT, message)
    }
}
