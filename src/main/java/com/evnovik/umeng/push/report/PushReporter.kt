package com.evnovik.umeng.push.report

import android.util.Log

/**
 * Writes what the vendor push channels hand the app (notification events, pass-through messages)
 * to the log, under the channel's tag.
 */
class PushReporter private constructor() {

    fun report(content: String) {
        report(TAG, content)
    }

    fun report(tag: String, content: String) {
        Log.i(tag, content)
    }

    companion object {
        private const val TAG = "pushGroup"

        val instance: PushReporter by lazy { PushReporter() }
    }
}
