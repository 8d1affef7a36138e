/*
 * Receives a string from a ListenableFuture and posts a ChatMessageSuccessRunnable, given this
 * listener and that string, to the activity's UI thread.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.listener.ListenableFuture
import com.rendara.aillo.core.database.ChatMessage
import java.util.concurrent.ExecutionException

class ChatMessageDialogListener(val activity: GroupChatActivity, val message: ChatMessage, val isEncrypto: Boolean, val position: Int) :
    ListenableFuture.Listener<String> {

    override fun onSuccess(result: String) {
        activity.runOnUiThread(ChatMessageSuccessRunnable(this, result))
    }

    override fun onFailure(e: ExecutionException) {

    }

}
