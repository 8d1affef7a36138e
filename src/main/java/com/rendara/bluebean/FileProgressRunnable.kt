/*
 * Runnable that copies a message event's upload or download progress onto a file thumbnail's
 * progress indicator.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.widget.FileThumbnailView
import com.rendara.aillo.core.model.MessageEvent

class FileProgressRunnable(private val fileThumbnailView: FileThumbnailView, private val messageEvent: MessageEvent) :
    Runnable {

    override fun run() {
        // Only progress exactly 100 hides the bar; for example 99 or 101 keep it visible.
        fileThumbnailView.setProgressVisible(messageEvent.progress != 100)
        fileThumbnailView.setProgressValue(messageEvent.progress)
    }

}
