package com.evnovik.im.core.utils;

import com.evnovik.im.core.database.ChatMessage;

import org.litepal.crud.DataSupport;

/**
 * Deleting a message by its ids (messageId, or backId when it has none): deleteMessage drops its
 * row for good (unsent messages, burnt ones); deleteMessage2 flags it deleted (isDelete "1") and
 * keeps the row, like the other deletes of the chat screens.
 */
public final class DeleteUtils {

    private DeleteUtils() {
    }

    public static void deleteMessage(ChatMessage message) {
        if (message == null) return;
        if (message.getMessageId() != null) {
            DataSupport.deleteAll(ChatMessage.class, "messageId=?", message.getMessageId());
        } else if (message.getBackId() != null) {
            DataSupport.deleteAll(ChatMessage.class, "backId=?", message.getBackId());
        }
    }

    public static void deleteMessage2(ChatMessage message) {
        if (message == null) return;
        ChatMessage deleted = new ChatMessage();
        deleted.setIsDelete("1");
        if (message.getMessageId() != null) {
            deleted.updateAll("messageId=?", message.getMessageId());
        } else if (message.getBackId() != null) {
            deleted.updateAll("backId=?", message.getBackId());
        }
    }
}
