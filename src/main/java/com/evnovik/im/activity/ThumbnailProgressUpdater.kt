/*
 * Copies a message event's progress onto a ThumbnailView, hiding its progress indicator only at
 * exactly 100 and passing the value on as a float.
 */
package com.evnovik.im.activity

import com.evnovik.im.common.widget.ThumbnailView
import com.evnovik.im.core.model.MessageEvent

class ThumbnailProgressUpdater internal constructor(private val view: ThumbnailView, private val event: MessageEvent) : Runnable {
    override fun run() {
        view.setProgressVisible(event.progress != 100)
        view.setProgressValue(event.progress.toFloat())
    }
}
