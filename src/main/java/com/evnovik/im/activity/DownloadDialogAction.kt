package com.evnovik.im.activity

import com.evnovik.im.core.database.ChatMessage

/**
 * Forward from the group chat's message menu while the message's file is still downloading:
 * shows the download dialog, which forwards once the file is there.
 */
class DownloadDialogAction(private val activity: GroupChatActivity, private val message: ChatMessage) : (String, Boolean) -> Unit {
    override fun invoke(tip: String, showTips: Boolean) {
        activity.showDownloadDialog(message, "forward", true)
    }
}
