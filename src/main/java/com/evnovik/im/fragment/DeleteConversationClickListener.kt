/*
 * Confirm handler for deleting a conversation: makes the same call as
 * DeleteAllMessagesClickListener, but passes true as the second argument.
 */
package com.evnovik.im.fragment

import android.content.DialogInterface

internal class DeleteConversationClickListener(private val options: ConversationOptionsClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        options.fragment.clearChatRecorder(options.position, true)
        dialog.dismiss()
    }
}
