package com.evnovik.im.activity

import com.evnovik.im.core.database.ChatMessage

/** A finished download needs no further step when forwarding from the group chat. */
object NoOpMessageAction : (ChatMessage) -> Unit {
    override fun invoke(message: ChatMessage) {}
}
