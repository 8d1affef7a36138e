/*
 * Routes input-bar events to GroupChatActivity. Album, camera, emoji and send clicks are wrapped
 * in action objects and handed to onlyForEncrypt, which decides when they run; the more-click and
 * onOperate clear the adapter selection and scroll straight away. Typed text is not handled here.
 */
package com.evnovik.im.activity

import android.annotation.SuppressLint
import android.text.Editable

import com.evnovik.im.common.widget.InputBarLayout

class InputBarCallback(val activity: GroupChatActivity) : InputBarLayout.InputBarListener {
    override fun afterTextChanged(editable: Editable?) {
    }

    @SuppressLint("CheckResult")
    override fun onChatAlbumClick() {
        activity.onlyForEncrypt(RequestStoragePermissionAction(this))
    }

    @SuppressLint("CheckResult")
    override fun onChatCameraClick() {
        activity.onlyForEncrypt(VoiceRecordAction(this))
    }

    override fun onChatEmojiClick() {
        activity.onlyForEncrypt(ClearSelectionAndScrollAction(this))
    }

    override fun onChatMoreClick() {
        activity.chatAdapter.clearSelectAll()
        activity.scrollPosition()
    }

    override fun onOperate() {
        activity.chatAdapter.clearSelectAll()
        activity.scrollPosition()
    }

    override fun sendTextMessage(text: String) {
        var utils = activity.sendUtils
        // Sending stops here when sendUtils reports a crypto room; a null sendUtils lets the send
        // go on.
        if (utils != null && utils.isCryptoRoom()) {
            return
        }
        activity.onlyForEncrypt(SendTextAction(this))
    }
}
