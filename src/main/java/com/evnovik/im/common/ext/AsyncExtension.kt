/*
 * Runs a task on BackgroundExecutor with the receiver reachable only through a WeakReference
 * inside AsyncContext. Any throwable goes to a handler that prints the stack trace by default.
 */
package com.evnovik.im.common.ext

import java.lang.ref.WeakReference
import java.util.concurrent.Future

private val crashLogger: (Throwable) -> Unit = { throwable -> throwable.printStackTrace() }

fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
    task: AsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            task(context)
        } catch (thr: Throwable) {
            // Passing null as the handler drops the throwable silently.
            exceptionHandler?.invoke(thr)
        }
    }
}
