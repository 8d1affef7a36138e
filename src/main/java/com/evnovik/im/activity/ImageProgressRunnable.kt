/*
 * When run, shows the progress view while the event's progress is not exactly 100 and hides it at
 * 100. The optional second view does the opposite: it stays gone until progress reaches 100.
 */
package com.evnovik.im.activity

import android.view.View
import android.widget.ImageView
import androidx.core.view.isGone
import com.evnovik.im.core.model.MessageEvent

internal class ImageProgressRunnable(private val view: ImageView, private val event: MessageEvent, private val otherView: ImageView?) : Runnable {
    override fun run() {
        if (event.progress == 100) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
        }
        otherView?.isGone = (event.progress != 100)
    }
}
