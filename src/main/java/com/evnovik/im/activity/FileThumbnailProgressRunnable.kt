/*
 * When run, shows the file thumbnail's progress indicator unless progress is exactly 100, and sets
 * its value from progress.
 */
package com.evnovik.im.activity

import com.evnovik.im.common.widget.FileThumbnailView
import com.evnovik.im.core.model.MessageEvent

internal class FileThumbnailProgressRunnable(private val view: FileThumbnailView, private val event: MessageEvent) : Runnable {
    override fun run() {
        view.setProgressVisible(event.progress != 100)
        view.setProgressValue(event.progress.toFloat())
    }
}
