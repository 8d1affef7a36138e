/*
 * Turns a String result from a ListenableFuture into the action menu for one chat message. The
 * private constructor is reachable only through the two internal ones, so exactly one of
 * chatActivity and groupActivity is non-null. The group form hands the result to
 * ChatMessageMenuTask on the UI thread. The one-to-one form builds the item list itself on the UI
 * thread, drops favorite and recall for one room, closes activity.alertDialog and shows a chooser.
 * Clicks in that chooser go to activity.MessageMenuListener with the same items, position, message
 * and result.
 */
package com.evnovik.im.activity

import android.app.Activity
import com.evnovik.im.R
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.listener.ListenableFuture
import com.evnovik.im.core.database.ChatMessage
import java.util.concurrent.ExecutionException

class ChatMessageDialogListener private constructor(
    private val chatActivity: ChatActivity?,
    private val groupActivity: GroupChatActivity?,
    internal val message: ChatMessage,
    internal val isEncrypto: Boolean,
    private val strs: MutableList<String>,
    private val hostActivity: Activity,
    internal val position: Int,
) : ListenableFuture.Listener<String> {
    /**
     * One-to-one form, where the caller supplies the strs list and the host activity that owns the
     * chooser.
     */
    internal constructor(activity: ChatActivity, message: ChatMessage, isEncrypto: Boolean, strs: MutableList<String>, hostActivity: Activity, position: Int) :
            this(activity, null, message, isEncrypto, strs, hostActivity, position)

    /** The group chat's form: the menu is built by ChatMessageMenuTask. */
    internal constructor(activity: GroupChatActivity, message: ChatMessage, isEncrypto: Boolean, position: Int) :
            this(null, activity, message, isEncrypto, mutableListOf(), activity, position)

    /**
     * Throws when this listener was built with the ChatActivity constructor, because groupActivity
     * is then null.
     */
    internal val activity: GroupChatActivity get() = groupActivity!!

    override fun onSuccess(result: String) {
        if (groupActivity != null) {
            // The task receives this listener and the result, and builds the group menu itself.
            activity.runOnUiThread(ChatMessageMenuTask(this, result))
            return
        }
        // This is non-null here because the group case has already returned; it shadows the
        // activity property.
        val activity = chatActivity!!
        activity.runOnUiThread {
            var strsTemp: Collection<String>
            // For example, a message where isDisplay is true and that is not encrypted gets six
            // items, starting with recall; encrypted gets only scan-QR and recall.
            if (activity.isDisplay(message)) {
                strsTemp = if (isEncrypto) {
                    listOf(
                        activity.getString(R.string.scan_qr_coed_in_image),
                        activity.getString(R.string.recall)
                    )
                } else {
                    listOf(
                        activity.getString(R.string.recall),
                        activity.getString(R.string.forward),
                        activity.getString(R.string.favorite),
                        activity.getString(R.string.scan_qr_coed_in_image),
                        activity.getString(R.string.delete),
                        activity.getString(R.string.multiSelect)
                    )
                }
            } else {
                // When isDisplay is false, recall is never offered.
                strsTemp = if (isEncrypto) {
                    listOf(
                        activity.getString(R.string.scan_qr_coed_in_image)
                    )
                } else {
                    listOf(
                        activity.getString(R.string.forward),
                        activity.getString(R.string.favorite),
                        activity.getString(R.string.scan_qr_coed_in_image),
                        activity.getString(
                            R.string.delete
                        ),
                        activity.getString(R.string.multiSelect)
                    )
                }
            }
            //过滤收藏和撤销
            if (activity.ROOM_ID == "100008") {
                // This edits the caller's strs list in place, so the removal is visible outside
                // this listener.
                strs.remove(activity.getString(R.string.favorite))
                strs.remove(activity.getString(R.string.recall))
                // Minus builds a new list, and each call drops only the first matching entry.
                strsTemp = strsTemp - activity.getString(R.string.favorite) - activity.getString(R.string.recall)
            }
            // The chooser is skipped while the host is finishing, since a dialog shown on a
            // finishing activity cannot attach to a window.
            if (!hostActivity.isFinishing) {
                //顯示操作對話
                activity.alertDialog!!.dismiss()

                // The chooser and MessageMenuListener get arrays with the same order, so a clicked
                // index maps to the item shown at that index.
                DialogHelper.showItemsChooseDialog(
                    hostActivity,
                    strsTemp.toTypedArray(),
                    activity.MessageMenuListener(strsTemp.toTypedArray(), position, message, result)
                ).show()
            }
        }
    }

    override fun onFailure(e: ExecutionException) {
    }
}
