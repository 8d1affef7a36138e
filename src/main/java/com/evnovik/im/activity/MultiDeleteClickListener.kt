/*
 * Once the screen leaves multi-select, deletes each message selected in the chat adapter. The loop
 * bound is read from multiData.size before any deletes run, and each deleteMessage call gets the
 * message's index and an empty callback.
 */
package com.evnovik.im.activity

import android.view.View

internal class MultiDeleteClickListener(private val activity: ChatActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.multiItem {
            val multiData = activity.chatAdapter.multiData
            val size = multiData.size
            for (i in 0 until size) {
                if (i == multiData.size - 1) {
                    activity.deleteMessage(multiData[i].index) {
                    }
                } else {
                    activity.deleteMessage(multiData[i].index) {
                    }
                }
            }
        }
    }
}
