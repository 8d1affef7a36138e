/*
 * Passes each message this Handler receives to a callback held only through a WeakReference, so
 * the handler does not keep the callback alive. After the callback is collected, messages are
 * dropped.
 */
package org.norridor.push.utils

import android.os.Handler
import android.os.Message
import java.lang.ref.WeakReference

/**
 * The no-argument Handler constructor binds to the calling thread's Looper.
 */
class WeakReferenceHandler<T : WeakReferenceHandler.Callback>(t: T) : Handler() {
    private val mWeakReference: WeakReference<T>

    init {
        mWeakReference = WeakReference(t)
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        val callback = mWeakReference.get()
        if (null != callback) {
            callback.handleMessage(msg)
        }
    }

    interface Callback {
        fun handleMessage(msg: Message)
    }
}
