/*
 * Pushes a message event's progress onto a thumbnail view: the bar shows below 100 and hides at
 * exactly 100.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.widget.ThumbnailView
import com.rendara.aillo.core.model.MessageEvent

internal class ThumbnailProgressUpdater(private val view: ThumbnailView, private val event: MessageEvent) : Runnable {

    override fun run() {
        view.setProgressVisible(event.progress != 100)
        view.setProgressValue(event.progress)
    }
}
