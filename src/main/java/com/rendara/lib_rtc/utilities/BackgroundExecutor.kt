/*
 * Holds one process-wide thread pool sized at twice the processor count. submit wraps the lambda
 * in a Callable, so its result or exception comes back through the Future.
 */
package com.rendara.lib_rtc.utilities

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

object BackgroundExecutor {
    /**
     * Because this is a var, it can be replaced, and later submits go to the new pool.
     */
    var executor: ExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    fun <T> submit(task: () -> T): Future<T> {
        return executor.submit(Callable {
            task()
        })
    }
}
