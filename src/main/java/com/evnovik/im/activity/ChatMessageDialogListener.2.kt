package com.evnovik.im.activity

import com.evnovik.im.common.listener.ListenableFuture
import com.evnovik.im.core.database.ChatMessage
import java.util.concurrent.ExecutionException

class ChatMessageDialogListener internal constructor(internal val activity: GroupChatActivity,
                                                     internal val message: ChatMessage, internal val isEncrypto: Boolean, internal val position: Int) : ListenableFuture.Listener<String> {

    /**
     * runOnUiThread hops to the main thread when the callback arrives elsewhere, since the menu
     * touches views.
     */
    override fun onSuccess(result: String) {
        activity.runOnUiThread(ChatMessageMenuTask(this, result))
    }

    /**
     * Failures are ignored, so no menu appears.
     */
    override fun onFailure(e: ExecutionException) {}
}
