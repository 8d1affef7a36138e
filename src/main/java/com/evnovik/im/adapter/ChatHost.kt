package com.evnovik.im.adapter

import android.graphics.Point
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MessageType

/** The chat screen that GroupChatAdapter's rows call back: GroupChatActivity, or ChatActivity for ChatAdapter. */
interface ChatHost {
    val point: Point
    fun addFavorite(message: ChatMessage)
    fun showDeleteDialog(position: Int, message: ChatMessage)
    fun sendWithdrawMessage(message: ChatMessage)
    fun reSendMessage(type: MessageType, message: ChatMessage)
    fun showDownloadDialog(message: ChatMessage, tag: String, isForward: Boolean)
    fun showMultiMenu(visibility: Boolean)
    fun unReadMessageVisibility(): Boolean
}
