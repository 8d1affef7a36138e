/*
 * Applies a message event's progress to two image views in opposite ways: view hides only at
 * exactly 100, and extraView shows only then.
 */
package com.evnovik.im.activity

import android.view.View
import android.widget.ImageView
import androidx.core.view.isGone
import com.evnovik.im.core.model.MessageEvent

class ImageProgressUpdater(private val view: ImageView, private val event: MessageEvent,private val extraView: ImageView?) : Runnable {
    override fun run() {
        val pro = event.progress
        view.visibility = if (pro == 100) View.GONE else View.VISIBLE
        extraView?.isGone = event.progress != 100
    }
}
