/*
 * Opens the joined group's chat on the UI thread, then closes the QR code screen.
 */
package com.evnovik.im.activity

class RunOnUiThreadRunnable(private val block: JoinGroupAsyncBlock) : Runnable {
    override fun run() {
        GroupChatActivity.start(block.callback.activity,block.info)
        block.callback.activity.finish()
    }
}
