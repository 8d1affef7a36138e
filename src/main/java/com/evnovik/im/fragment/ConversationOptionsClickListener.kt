/*
 * Handles a choice from a conversation's options list. It closes the list, then asks for
 * confirmation before clearing the messages or deleting the conversation at position.
 */
package com.evnovik.im.fragment

import android.content.DialogInterface
import com.evnovik.im.R
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.core.database.Conversation

internal class ConversationOptionsClickListener(
    internal val fragment: MessageFragment,
    internal val position: Int,
    internal val conversation: Conversation
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        // Index 0 clears messages and index 1 deletes the conversation. Any other index only
        // dismisses the list.
        when (which) {
            0 -> fragment.context?.also {
                DialogHelper.showSimpleDialog(it, fragment.getString(R.string.you_sure_delete_messges), DeleteAllMessagesClickListener(this)).show()
            }
            1 -> {
                fragment.getString(R.string.sure_you_want_to_delete_conversation_with)
                fragment.context?.also {
                    // The prompt puts the conversation name in quotes between the two string
                    // resources.
                    DialogHelper.showSimpleDialog(it, "${fragment.getString(R.string.sure_you_want_to_delete_conversation_with)}\"${conversation.name}\"${fragment.getString(R.string.with_conversation_tip)}?", DeleteConversationClickListener(this)).show()
                }
            }
        }
    }
}
