/*
 * Double taps are found from ACTION_DOWN times alone. lastDown holds the first down, and 0 means
 * none is pending. Because onTouch returns false, the view's own touch handling still runs.
 */
package com.evnovik.im.common.listener

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

/**
 * A touch listener that reports two taps within [DOUBLE_TIME] ms as a double click.
 */
class OnDoubleClickListener : View.OnTouchListener {
    private var callback: DoubleClickCallback? = null
    private var lastDown = 0L

    fun onDoubleClickListener(callback: DoubleClickCallback) {
        this.callback = callback
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            val now = event.eventTime
            // Downs at 1000 and 1250 ms give 250 < 300, so the callback fires and lastDown resets.
            // A third tap then starts a new pair. Downs at 1000 and 1400 make 1400 the new first
            // tap.
            if (lastDown != 0L && now - lastDown < DOUBLE_TIME) {
                lastDown = 0L
                callback?.onDoubleClick()
            } else {
                lastDown = now
            }
        }
        return false
    }

    interface DoubleClickCallback {
        fun onDoubleClick()
    }

    companion object {
        const val DOUBLE_TIME = 300L
    }
}
