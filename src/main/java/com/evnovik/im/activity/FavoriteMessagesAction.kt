package com.evnovik.im.activity

import com.evnovik.im.core.database.ChatMessage

class FavoriteMessagesAction(private val listener: FavoriteClickListener) : () -> Unit {
    override fun invoke() {
        // Hands the adapter's getMultiData result to addFavorite; the cast needs that result to be
        // an ArrayList, or it throws.
        this@FavoriteMessagesAction.listener.activity.addFavorite(this@FavoriteMessagesAction.listener.activity.chatAdapter.getMultiData() as ArrayList<ChatMessage>)
    }
}
