/*
 * Wraps a FileCopyOverListener so its success callback can run as a Runnable.
 */
package com.evnovik.im.helper

import com.evnovik.im.utils.FileCopyOverListener

internal class SuccessCallbackRunnable(private val listener: FileCopyOverListener) : Runnable {
    override fun run() {
        listener.success()
    }
}
