package com.evnovik.im.common.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the stack trace of an uncaught exception to crash/<time>.txt in the app's files folder,
 * then lets the previous handler end the app as before.
 */
class CrashUtils private constructor(private val context: Context) : Thread.UncaughtExceptionHandler {
    private var previous: Thread.UncaughtExceptionHandler? = null

    fun init() {
        previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            val dir = File(context.filesDir, "crash").apply { mkdirs() }
            val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".txt"
            File(dir, name).writeText(Log.getStackTraceString(throwable))
        } catch (ignored: Exception) {
        }
        previous?.uncaughtException(thread, throwable)
    }

    companion object {
        private var instance: CrashUtils? = null

        @Synchronized
        fun getInstance(context: Context): CrashUtils =
            instance ?: CrashUtils(context.applicationContext).also { instance = it }
    }
}
