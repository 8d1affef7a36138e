package com.evnovik.im.activity

/**
 * Posted by findVisibleInit once the list has been laid out, so findLastVisibleItemPosition
 * returns a real position. The oldest unread row is lastVisible - unreadMessages + 1 (0 when fewer
 * rows are visible); it becomes lastVisiMessage, which the scroll listener watches.
 */
internal class UnreadBannerUpdater(private val activity: ChatActivity, private val unreadMessages: Int) : Runnable {
    override fun run() {
        val lastVisible = activity.linearLayoutManager?.findLastVisibleItemPosition() ?: 0
        val index = if (lastVisible >= unreadMessages) {
            lastVisible - unreadMessages + 1
        } else {
            0
        }
        activity.lastVisiMessage = activity.chatAdapter.getItem(index)
        activity.updateUnReadItem(index)
    }
}
