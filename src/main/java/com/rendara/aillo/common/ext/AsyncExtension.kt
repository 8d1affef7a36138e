/*
 * Runs a block on the background pool with the receiver held only weakly in an AsyncContext; any
 * thrown error goes to exceptionHandler, which prints the stack trace by default.
 */
package com.rendara.aillo.common.ext

import java.lang.ref.WeakReference
import java.util.concurrent.Future

/**
 * 默认的异常处理
 */
private val crashLogger = { e: Throwable -> e.printStackTrace() }

/**
 * 在后台线程执行
 *
 * @param exceptionHandler 异常处理
 * @param task             任务执行体
 */
fun <T> T.doAsync(exceptionHandler: ((Throwable) -> Unit)? = crashLogger, task: AsyncContext<T>.() -> Unit): Future<Unit> {
    val context = AsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            context.task()
        } catch (throwable: Throwable) {
            exceptionHandler?.invoke(throwable)
        }
    }
}
