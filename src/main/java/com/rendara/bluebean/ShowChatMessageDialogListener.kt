/*
 * Runs when a future that yields a string result succeeds. On the UI thread it picks the
 * long-press menu entries for a chat message, drops the favorite entry in one room, closes the
 * activity's alertDialog and opens a chooser with those entries. The activity's
 * DialogItemClickListener receives the same entries, the item position, the message and the result
 * string.
 */
package com.rendara.bluebean

import android.app.Activity
import com.rendara.aillo.common.listener.ListenableFuture
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.core.database.ChatMessage
import java.util.concurrent.ExecutionException

class ShowChatMessageDialogListener(
    private val chatActivity: ChatActivity,
    private val message: ChatMessage,
    private val isEncrypto: Boolean,
    private val strs: MutableList<String>,
    private val activity: Activity,
    private val position: Int
) : ListenableFuture.Listener<String> {

    override fun onSuccess(result: String) {
        chatActivity.runOnUiThread {
            val strList: MutableList<String>
            // When isEncrypto is true, both isDisplay branches give the same three entries:
            // recall, scan_qr_coed_in_image and delete. Recall is offered for an unencrypted
            // message only when isDisplay(message) is true.
            if (chatActivity.isDisplay(message)) {
                strList = if (isEncrypto) {
                    mutableListOf(chatActivity.getString(R.string.recall), chatActivity.getString(R.string.scan_qr_coed_in_image), chatActivity.getString(R.string.delete))
                } else {
                    mutableListOf(chatActivity.getString(R.string.recall), chatActivity.getString(R.string.forward), chatActivity.getString(R.string.favorite), chatActivity.getString(R.string.scan_qr_coed_in_image), chatActivity.getString(R.string.delete), chatActivity.getString(R.string.multiSelect))
                }
            } else {
                strList = if (isEncrypto) {
                    mutableListOf(chatActivity.getString(R.string.recall), chatActivity.getString(R.string.scan_qr_coed_in_image), chatActivity.getString(R.string.delete))
                } else {
                    // For example, an unencrypted message where isDisplay is false gets five
                    // entries: forward, favorite, scan_qr_coed_in_image, delete and multiSelect.
                    mutableListOf(chatActivity.getString(R.string.forward), chatActivity.getString(R.string.favorite), chatActivity.getString(R.string.scan_qr_coed_in_image), chatActivity.getString(R.string.delete), chatActivity.getString(R.string.multiSelect))
                }
            }
            // In room 100008 the favorite entry is removed by its text. An unencrypted, displayed
            // message there shrinks from six entries to five.
            if (chatActivity.ROOM_ID == "100008") {
                strList.remove(chatActivity.getString(R.string.favorite))
            }
            // If the activity is finishing, no dialog is dismissed or shown.
            if (!activity.isFinishing) {
                chatActivity.alertDialog!!.dismiss()
                // Both arrays come from the same list, so the index of a tapped entry matches what
                // the handler sees.
                DialogHelper.showItemsChooseDialog(activity, strList.toTypedArray(), chatActivity.DialogItemClickListener(strList.toTypedArray(), position, message, result)).show()
            }
        }
    }

    override fun onFailure(t: ExecutionException) {

    }

}
