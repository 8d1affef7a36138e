/*
 * Builds the long-press menu for a chat message and shows it as an item-choice dialog on the
 * listener's activity. Two checks pick the items: activity.isDisplay(message) adds a recall entry
 * at the front, and encrypted mode (listener.isEncrypto) drops forward, favorite and multi-select.
 * Taps are handled by the activity's MessageMenuListener, which receives the same array, the
 * message position, the message and the result string.
 */
package com.evnovik.im.activity

import com.evnovik.im.R
import com.evnovik.im.common.utils.DialogHelper

class ChatMessageMenuTask internal constructor(private val listener: ChatMessageDialogListener, private val result: String) : Runnable {
    override fun run() {
        val activity = listener.activity
        val message = listener.message
        val longs: Array<String>
        // Recall appears only in this branch, so the menu has 3 or 6 items here and 2 or 5 in the
        // other branch.
        if (activity.isDisplay(message)) {
            longs = if (listener.isEncrypto) {
                arrayOf(activity.getString(R.string.recall),
                        activity.getString(R.string.scan_qr_coed_in_image),
                        activity.getString(R.string.delete))
            } else {
                arrayOf(activity.getString(R.string.recall),
                        activity.getString(R.string.forward),
                        activity.getString(R.string.favorite),
                        activity.getString(R.string.scan_qr_coed_in_image),
                        activity.getString(R.string.delete),
                        activity.getString(R.string.multiSelect))
            }
        } else {
            longs = if (listener.isEncrypto) {
                arrayOf(activity.getString(R.string.scan_qr_coed_in_image),
                        activity.getString(R.string.delete))
            } else {
                arrayOf(activity.getString(R.string.forward),
                        activity.getString(R.string.favorite),
                        activity.getString(R.string.scan_qr_coed_in_image),
                        activity.getString(R.string.delete),
                        activity.getString(R.string.multiSelect))
            }
        }

        // No dialog is shown once the activity is finishing. Any dialog still held in
        // activity.alertDialog is dismissed first, so two menus never stack.
        if (!activity.isFinishing) {
            val alertDialog = activity.alertDialog
            alertDialog?.dismiss()
            // The listener receives the exact array shown, so a tapped index maps to a label in
            // this order.
            DialogHelper.showItemsChooseDialog(activity, longs,
                    activity.MessageMenuListener(longs, listener.position, message, result)
            ).show()
        }
    }
}
