package com.rendara.lib_rtc.utilities

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor

/**
 * Runs tasks one after another on its own looper thread, between requestStart and requestStop. Tasks given
 * while it is stopped are dropped.
 */
class LooperExecutor : Thread(), Executor {
    private val ready = CountDownLatch(1)
    private var handler: Handler? = null
    private var running = false
    private var threadId = 0L

    override fun run() {
        Looper.prepare()
        handler = Handler(Looper.myLooper()!!)
        threadId = currentThread().id
        ready.countDown()
        Looper.loop()
    }

    @Synchronized
    fun requestStart() {
        if (running) return
        running = true
        start()
        ready.await()
    }

    @Synchronized
    fun requestStop() {
        if (!running) return
        running = false
        handler?.post { Looper.myLooper()?.quit() }
    }

    fun checkOnLooperThread(): Boolean = currentThread().id == threadId

    @Synchronized
    override fun execute(command: Runnable) {
        if (!running) return
        handler?.post(command)
    }
}
