/*
 * Builds the option list for one chat message and shows it as an item-choice dialog over the group
 * chat activity. Which options appear depends on two inputs: whether activity.isDisplay accepts
 * the message, and the isEncrypto flag. Clicks go to the activity's DialogItemClickListener. That
 * listener receives this same items array along with position, message and result, so it must read
 * each choice against the same order of entries.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.core.database.ChatMessage

internal class ChatMessageDialogRunnable(private val activity: GroupChatActivity,
                                         private val message: ChatMessage,
                                         private val isEncrypto: Boolean,
                                         private val position: Int,
                                         private val result: String) : Runnable {

    override fun run() {
        val items: Array<String>
        // When isDisplay is true and the message is not encrypted, there are six entries starting
        // with recall. When isDisplay is false, recall is dropped and five remain. Encrypted
        // messages get the same three entries either way.
        items = if (activity.isDisplay(message)) {//可以撤回
            if (isEncrypto) {
                arrayOf(activity.getString(R.string.recall), activity.getString(R.string.scan_qr_coed_in_image), activity.getString(R.string.delete))
            } else {
                arrayOf(activity.getString(R.string.recall), activity.getString(R.string.forward), activity.getString(R.string.favorite), activity.getString(R.string.scan_qr_coed_in_image),
                        activity.getString(R.string.delete), activity.getString(R.string.multiSelect))
            }
        } else {
            if (isEncrypto) {
                arrayOf(activity.getString(R.string.recall), activity.getString(R.string.scan_qr_coed_in_image), activity.getString(R.string.delete))
            } else {
                arrayOf(activity.getString(R.string.forward), activity.getString(R.string.favorite), activity.getString(R.string.scan_qr_coed_in_image),
                        activity.getString(R.string.delete), activity.getString(R.string.multiSelect))
            }
        }
        // No dialog is shown once the activity is finishing, because its window is going away.
        if (!activity.isFinishing) {
            //这里必须先将之前的取消掉
            activity.alertDialog?.dismiss()
            DialogHelper.showItemsChooseDialog(activity,
                    items, activity.DialogItemClickListener(items, position, message, result)).show()
        }
    }
}
