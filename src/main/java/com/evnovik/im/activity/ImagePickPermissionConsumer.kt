package com.evnovik.im.activity

import com.evnovik.im.R
import com.evnovik.im.common.matisse.GlideEngine
import com.evnovik.im.common.matisse.Matisse
import com.evnovik.im.common.matisse.MimeType
import com.evnovik.im.common.utils.SoftInputHelper
import io.reactivex.functions.Consumer

/**
 * The album button of the group chat: with storage granted, remembers whether the keyboard was up
 * and opens the picker for up to nine pictures or videos; GroupChatActivity gets them under its
 * request code 23.
 */
class ImagePickPermissionConsumer(private val action: RequestStoragePermissionAction) : Consumer<Boolean> {
    override fun accept(granted: Boolean) {
        if (!granted) return
        val activity = action.callback.activity
        activity.isSoftOpen = SoftInputHelper.isSHowKeyboard(activity, activity.chatInput)
        Matisse.from(activity)
            .choose(MimeType.ofAll(), false)
            .countable(false)
            .maxOriginalSize(10 * 1024 * 1024)
            .originalEnable(true)
            .theme(R.style.Matisse_Zhihu)
            .crypto(activity.groupInfo?.isEncrypt == 1)
            .maxSelectable(9)
            .imageEngine(GlideEngine())
            .forResult(23)
    }
}
