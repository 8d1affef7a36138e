/*
 * Calls the adapter's clearSelectAll and then the activity's scrollPosition, in that order, when
 * invoked.
 */
package com.evnovik.im.activity

internal class ClearSelectionAndScrollAction(private val callback: InputBarCallback) : () -> Unit {
    override fun invoke() {
        this.callback.activity.chatAdapter.clearSelectAll()
        this.callback.activity.scrollPosition()
    }
}
