/*
 * When run, shows the thumbnail's progress indicator unless progress is exactly 100, and sets its
 * value from progress.
 */
package com.evnovik.im.activity

import com.evnovik.im.common.widget.ThumbnailView
import com.evnovik.im.core.model.MessageEvent

internal class ThumbnailProgressRunnable(private val view: ThumbnailView, private val event: MessageEvent) : Runnable {
    override fun run() {
        view.setProgressVisible(event.progress != 100)
        view.setProgressValue(event.progress.toFloat())
    }
}
