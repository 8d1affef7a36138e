/*
 * Click handler that deletes every message chosen in the adapter's multi-select mode, then empties
 * the selection.
 */
package com.rendara.bluebean

import android.util.Log
import android.view.View
import com.rendara.aillo.core.database.ChatMessage

class MultiViewDeleteClickListener(private val chatActivity: ChatActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        if (chatActivity.chatAdapter.isOpenMultiSelect) {
            val data = chatActivity.chatAdapter.multiData
            // Each message is deleted by its own index; only the last deletion gets a callback.
            for (k in data.indices) {
                Log.d(
                    "TAG_CHAT_ITEM",
                    "postion:" + (data[k] as ChatMessage).index
                )
                if (k == data.size - 1) {
                    // Refresh the list once, after the last selected message is deleted
                    chatActivity.deleteMessage(
                        (data[k] as ChatMessage).index,
                        { chatActivity.handler.postDelayed({ chatActivity.chatAdapter.notifyDataSetChanged() }, 200L) }
                    )
                } else {
                    chatActivity.deleteMessage(
                        (data[k] as ChatMessage).index,
                        {}
                    )
                }
            }
        }
        // The selection is cleared even when multi-select mode is off.
        chatActivity.chatAdapter.multiData.clear()
    }

}
