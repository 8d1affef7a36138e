/*
 * Applies a message event's transfer progress to a file thumbnail view, wrapped as a Runnable.
 */
package com.rendara.bluebean

import com.rendara.aillo.common.widget.FileThumbnailView
import com.rendara.aillo.core.model.MessageEvent

internal class FileProgressUpdater(private val view: FileThumbnailView, private val event: MessageEvent) : Runnable {

    override fun run() {
        // The bar hides only at exactly 100, so a progress of 99 keeps it visible.
        view.setProgressVisible(event.progress != 100)
        view.setProgressValue(event.progress)
    }
}
