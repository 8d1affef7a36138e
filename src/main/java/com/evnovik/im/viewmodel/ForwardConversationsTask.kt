/*
 * Loads forwardable conversations, applies ChatHelper.filterGroupDisMissList, and copies the
 * result into a new ArrayList because the callback takes that exact type.
 */
package com.evnovik.im.viewmodel

import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.helper.ChatHelper

internal class ForwardConversationsTask(private val callback: (ArrayList<Conversation>) -> Unit) :
    Runnable {
    override fun run() {
        var conversations = ConversationDao.getConversationsToForward(false, true)
        conversations  =  ChatHelper.filterGroupDisMissList(conversations)
        val newConversations = ArrayList<Conversation>()
        newConversations.addAll(conversations)
        callback(newConversations)
    }
}
