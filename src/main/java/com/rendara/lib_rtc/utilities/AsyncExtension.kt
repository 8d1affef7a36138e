/*
 * Runs a block on the shared background pool with the receiver held only through a weak reference,
 * and passes anything it throws to a handler.
 */
package com.rendara.lib_rtc.utilities

import com.evnovik.im.common.ext.AsyncContext
import java.lang.ref.WeakReference
import java.util.concurrent.Future

// Default exception handler: just prints the stack trace
private val crashLogger: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

fun <T> T.doAsync(
        exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
        task: AsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            context.task()
        } catch (e: Throwable) {
            exceptionHandler?.invoke(e)
        }
    }
}
