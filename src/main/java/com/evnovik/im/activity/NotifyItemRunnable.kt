/*
 * When run, asks the chat adapter to refresh the item for one message.
 */
package com.evnovik.im.activity

import com.evnovik.im.core.database.ChatMessage

internal class NotifyItemRunnable (private val message: ChatMessage, private val activity: ChatActivity) : Runnable {
    override fun run() {
        activity.chatAdapter.notifyItem(message)
    }
}
