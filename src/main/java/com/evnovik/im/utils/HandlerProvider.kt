/*
 * Each invoke starts a new background thread named VideoChatHelper and returns a Handler that
 * posts to its looper; nothing here ever quits that thread.
 */
package com.evnovik.im.utils

import android.os.Handler
import android.os.HandlerThread
import kotlin.jvm.functions.Function0

/**
 *
 * description 后台线程Handler
 *
 */
internal object HandlerProvider : Function0<Handler> {

    override fun invoke(): Handler {
        val handlerThread = HandlerThread("VideoChatHelper")
        handlerThread.start()
        return Handler(handlerThread.looper)
    }
}
