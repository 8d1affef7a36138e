package com.evnovik.im.activity

import android.view.View
import com.evnovik.im.R
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.MessageHelper
import java.io.File

/**
 * Forwards the multi-selected messages only after three checks pass, in this order: media files
 * are on disk, no file is over the size limit, and the collection nesting check.
 */
internal class MultiSelectClickListener(private val activity: ChatActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        // A separate list, so the list handed to the pick dialog does not change if the adapter's
        // selection changes.
        val multiSelectMsgList = ArrayList<ChatMessage>()
        multiSelectMsgList.addAll(activity.chatAdapter.multiData as ArrayList<ChatMessage>)
        var canForward = true
        for (message in multiSelectMsgList) {
            val type = message.type
            if (type == MessageType.VIDEO.type ||type == MessageType.FILE.type || type == MessageType.AUDIO.type || type == MessageType.IMAGE.type
                    || type == MessageType.COLLECTION.type) {
                // Media messages fall back to image_path when local_path is null or empty.
                var path: String? = message.local_path
                if (path == null || path.isEmpty()) {
                    path = message.image_path
                }
                // One missing or zero-length file blocks forwarding for the whole selection.
                if (path == null || path.isEmpty() || !File(path).exists() || File(path).length() <= 0) {
                    canForward = false
                }
            }
        }
        if (!canForward) {//大文件未下载 不可转发
            val tip = activity.getString(R.string.collection_tip_nodown)
            val str = activity.getString(R.string.know_that)
            DialogHelper.showSimpleDialog(activity, tip, str, DismissDialogListener)
            return
        }
        if (MessageHelper.isHadMaxSizeFileMsg(multiSelectMsgList)) {//体积过大文件 不可转发
            val tip = activity.getString(R.string.collection_tip_max)
            val str = activity.getString(R.string.know_that)
            DialogHelper.showSimpleDialog(activity, tip, str, CancelDialogListener)
            return
        }

        if (MessageHelper.checkCollectionMsgHasNext(multiSelectMsgList)) {
            val tip = activity.getString(R.string.collection_tip_no_in)
            val str = activity.getString(R.string.know_that)
            DialogHelper.showSimpleDialog(activity, tip, str, CloseDialogListener)
            return
        }
        if (canForward) {

            val fragmentManager = activity.supportFragmentManager
            ChatHelper.initPickDialog(fragmentManager,MultiPickListener(this,multiSelectMsgList))
        }
    }
}
