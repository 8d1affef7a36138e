/*
 * Handles the forward button in multi-select mode for either a one-to-one screen (ChatActivity) or
 * a group screen (GroupChatActivity). It copies the adapter's selected messages and runs three
 * checks in order: every media message has a non-empty local file,
 * MessageHelper.isHadMaxSizeFileMsg finds no oversize case, and checkCollectionMsgHasNext finds no
 * nested collection. The first check that fails shows a one-button dialog and stops. When all
 * three pass, it opens ChatHelper.initPickDialog with an ItemPickListener that holds this listener
 * and the copied list. The host, multiItem and sendUtils members expose whichever screen this
 * listener was built for, so callers need no type check.
 */
package com.evnovik.im.activity

import android.view.View
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.MessageHelper
import com.evnovik.im.helper.SendUtils
import java.io.File

/**
 * Exactly one of the two screens is non-null, depending on which constructor was used.
 */
class MultiSelectClickListener private constructor(private val chatActivity: ChatActivity?, private val groupActivity: GroupChatActivity?) : View.OnClickListener {
    internal constructor(activity: ChatActivity) : this(activity, null)
    constructor(activity: GroupChatActivity) : this(null, activity)

    /**
     * Throws for the one-to-one form, because groupActivity is then null.
     */
    val activity: GroupChatActivity get() = groupActivity!!

    /** The chat screen that shows the selection. */
    internal val host: BaseToolbarActivity get() = chatActivity ?: activity

    /** Runs [function] once the screen has left multi-select (ChatActivity/GroupChatActivity.multiItem). */
    internal fun multiItem(function: () -> Unit) = chatActivity?.multiItem(function) ?: activity.multiItem(function)

    /**
     * Reads sendUtils from whichever screen is present; the result may be null.
     */
    internal val sendUtils: SendUtils? get() = if (chatActivity != null) chatActivity.sendUtils else activity.sendUtils

    override fun onClick(v: View) {
        if (groupActivity != null) {
            onGroupClick(v)
            return
        }
        // This is non-null here because the group case has already returned.
        val activity = chatActivity!!
        val multiSelectMsgList = ArrayList<ChatMessage>()
        // The messages are copied into a new list, so later changes to the adapter's selection do
        // not alter the list that is checked and forwarded.
        multiSelectMsgList.addAll(activity.chatAdapter.multiData as ArrayList<ChatMessage>)
        var canForward = true
        for (message in multiSelectMsgList) {
            val type = message.type
            // Only video, file, audio, image and collection messages need a local file; every
            // other type passes this check.
            if (type == MessageType.VIDEO.type ||type == MessageType.FILE.type || type == MessageType.AUDIO.type || type == MessageType.IMAGE.type
                    || type == MessageType.COLLECTION.type) {
                // An empty local_path falls back to image_path. For example, a null local_path
                // with an image_path that points to an existing non-empty file passes.
                var path: String? = message.local_path
                if (path == null || path.isEmpty()) {
                    path = message.image_path
                }
                // A missing path, a missing file or a zero-length file all count as not
                // downloaded. The loop does not stop early, so every selected message is checked.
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
        // This check runs only after the download check has passed, so a selection can fail at
        // most one of these dialogs per click.
        if (MessageHelper.isHadMaxSizeFileMsg(multiSelectMsgList)) {//体积过大文件 不可转发
            val tip = activity.getString(R.string.collection_tip_max)
            val str = activity.getString(R.string.know_that)
            DialogHelper.showSimpleDialog(activity, tip, str, DismissLimitDialogListener)
            return
        }

        // A selection that nests one collection inside another is rejected before the pick dialog
        // opens.
        if (MessageHelper.checkCollectionMsgHasNext(multiSelectMsgList)) {
            val tip = activity.getString(R.string.collection_tip_no_in)
            val str = activity.getString(R.string.know_that)
            DialogHelper.showSimpleDialog(activity, tip, str, DismissNestedDialogListener)
            return
        }
        if (canForward) {

            val fragmentManager = activity.supportFragmentManager
            ChatHelper.initPickDialog(fragmentManager,ItemPickListener(this,multiSelectMsgList))
        }
    }

    /**
     * Same checks and order as the one-to-one path. The dialog texts here are literal strings
     * rather than resources, and the not-downloaded case uses DismissWarningDialogListener.
     */
    private fun onGroupClick(view: View) {
        val list = ArrayList<ChatMessage>()
        list.addAll(activity.chatAdapter.getMultiData() as ArrayList<ChatMessage>)
        var imgIsAllDownLoaded = true
        for (msg in list) {
            val type = msg.type
            if (!(type == MessageType.VIDEO.type ||
                        type == MessageType.FILE.type ||
                        type == MessageType.AUDIO.type ||
                        type == MessageType.IMAGE.type ||
                        type == MessageType.COLLECTION.type)
            ) {
                continue
            }
            var localPath = msg.local_path
            // The same fallback applies: an empty local_path means image_path is checked instead.
            localPath = if (localPath == null || localPath.isEmpty()) {
                msg.getImage_path()
            } else {
                msg.local_path
            }
            if (localPath == null || localPath.isEmpty() || !File(localPath).exists() || File(
                    localPath
                ).length() <= 0
            ) {
                imgIsAllDownLoaded = false
            }
        }
        if (!imgIsAllDownLoaded) {
            DialogHelper.showSimpleDialog(
                activity,
                "存在没有下载的文件，请下载后尝试!",
                "知道了", DismissWarningDialogListener
            )
            return
        }
        var hasMaxSizeFileMsg: Boolean = MessageHelper.isHadMaxSizeFileMsg(list)
        if (hasMaxSizeFileMsg) {
            DialogHelper.showSimpleDialog(
                activity,
                "多选最多只能选择9个文件类型",
                "知道了",
                DismissLimitDialogListener
            )
            return
        }
        if (MessageHelper.checkCollectionMsgHasNext(list)) {
            DialogHelper.showSimpleDialog(
                activity,
                "暂不支持聊天记录多层嵌套转发",
                "知道了",
                DismissNestedDialogListener
            )
            return
        }
        if (imgIsAllDownLoaded) {
            ChatHelper.initPickDialog(
                activity.getSupportFragmentManager(),
                ItemPickListener(this, list)
            )
        }
    }
}
