/*
 * Each invoke creates and returns a new single-thread executor, so tasks submitted to that
 * executor run one at a time, in order.
 */
package com.evnovik.im.utils

import kotlin.jvm.functions.Function0
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 *
 * description  单线程
 *
 */
internal object ExecutorServiceProvider : Function0<ExecutorService> {

    override fun invoke(): ExecutorService {
        return Executors.newSingleThreadExecutor()
    }
}
