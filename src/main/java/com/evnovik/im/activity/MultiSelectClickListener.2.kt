package com.evnovik.im.activity

import android.view.View

import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.MessageHelper

import java.io.File

class MultiSelectClickListener(val activity: GroupChatActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        val list = ArrayList<ChatMessage>()
        // Copies the selection into a new list for the checks and the pick dialog. The cast throws
        // if getMultiData returns another list type.
        list.addAll(activity.chatAdapter.getMultiData() as ArrayList<ChatMessage>)
        var imgIsAllDownLoaded = true
        for (msg in list) {
            val type = msg.type
            // Only video, file, audio, image and chat-record messages need a local file; all
            // others are skipped.
            if (!(type == MessageType.VIDEO.type ||
                        type == MessageType.FILE.type ||
                        type == MessageType.AUDIO.type ||
                        type == MessageType.IMAGE.type ||
                        type == MessageType.COLLECTION.type)
            ) {
                continue
            }
            var localPath = msg.local_path
            // local_path wins, and the image path is the fallback when local_path is null or
            // empty.
            localPath = if (localPath == null || localPath.isEmpty()) {
                msg.getImage_path()
            } else {
                msg.local_path
            }
            // A missing path, a missing file or a zero-byte file all count as not downloaded.
            if (localPath == null || localPath.isEmpty() || !File(localPath).exists() || File(
                    localPath
                ).length() <= 0
            ) {
                imgIsAllDownLoaded = false
            }
        }
        // The checks run in order: download, file limit, then nesting. The first one that fails
        // shows its dialog and stops.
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
