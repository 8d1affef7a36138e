package com.evnovik.im.common.utils

import android.os.Handler
import android.os.HandlerThread

/**
 * A shared background queue: runnables posted to globalQueue run one after another on its thread.
 */
object Utilities {
    class DispatchQueue(name: String) {
        private val handler: Handler = Handler(HandlerThread(name).apply { start() }.looper)

        fun postRunnable(runnable: Runnable) {
            handler.post(runnable)
        }
    }

    val globalQueue: DispatchQueue by lazy { DispatchQueue("globalQueue") }
}
