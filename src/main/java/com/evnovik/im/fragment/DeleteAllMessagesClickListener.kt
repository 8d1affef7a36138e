/*
 * Confirm handler for clearing messages: calls clearChatRecorder with the stored position only,
 * then dismisses the dialog.
 */
package com.evnovik.im.fragment

import android.content.DialogInterface

internal class DeleteAllMessagesClickListener(private val options: ConversationOptionsClickListener) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        options.fragment.clearChatRecorder(options.position)
        dialog.dismiss()
    }
}
