package com.evnovik.im.activity

import kotlin.jvm.internal.Ref

class UpdateMessageListRunnable(
    private val task: LoadMessagesTask,
    private val unreadCount: Ref.IntRef
) : Runnable {
    /**
     * Notifies the adapter. When isScroll is set it also scrolls and passes the unread count to
     * findVisibleInit. loading becomes true either way.
     */
    override fun run() {
        task.activity.chatAdapter.notifyDataSetChanged()
        if (task.isScroll) {
            task.activity.scrollPositionPost()
            task.activity.findVisibleInit(unreadCount.element)
        }
        task.activity.loading = true
    }
}
