/*
 * Runs lambdas on one shared pool sized at twice the processor count, wrapping each in a Callable
 * so its result returns through the Future.
 */
package com.evnovik.im.common.ext

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * 线程池
 */
object BackgroundExecutor {

    var executor: ExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors() * 2)

    fun <T> submit(task: () -> T): Future<T> {
        return executor.submit(Callable { task() })
    }
}
