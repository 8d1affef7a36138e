/*
 * Finds a conversation's stored text messages whose content contains the query and publishes them,
 * newest first, through the inherited LiveData.
 */
package com.evnovik.im.viewmodel;

import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.Conversation;

import java.util.List;

import org.litepal.crud.DataSupport;
import org.litepal.crud.callback.FindMultiCallback;

public final class SearchChatMessageViewModel extends DataViewModel<List<? extends ChatMessage>>  {

    /**
     * The query is wrapped as a LIKE pattern, so "hi" becomes "%hi%". Only rows in the
     * conversation's roomId with type "text" and isDelete "0" match, and a null conversation binds
     * null as the roomId.
     */
    public final void getChatMessages(String query, Conversation conversation) {
        DataSupport
                .where("roomId=? and type=? and content like ? and isDelete=?",
                        (conversation != null ? conversation.getRoomId() : null),
                        "text",
                        "%" + query + "%",
                        "0")
                .order("timestamp desc").findAsync(ChatMessage.class).listen(new FindMultiCallback() {
            @Override
            public <T> void onFinish(List<T> chatMessages) {
                // Results arrive from LitePal's async find, hence postValue; a null list leaves
                // the previous value in place.
                if (chatMessages != null) {
                    SearchChatMessageViewModel.this.postValue((List<? extends ChatMessage>) chatMessages);
                }
            }
        });
    }
}
