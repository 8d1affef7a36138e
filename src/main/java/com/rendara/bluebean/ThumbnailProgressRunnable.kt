/*
 * Runnable that shows an image thumbnail's transfer progress and hides the progress bar once a
 * message event reports exactly 100.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.widget.ThumbnailView
import com.rendara.aillo.core.model.MessageEvent

class ThumbnailProgressRunnable(private val thumbnailView: ThumbnailView, private val messageEvent: MessageEvent) :
    Runnable {

    override fun run() {
        thumbnailView.setProgressVisible(messageEvent.progress != 100)
        thumbnailView.setProgressValue(messageEvent.progress)
    }

}
