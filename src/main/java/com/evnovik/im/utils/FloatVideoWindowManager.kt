package com.evnovik.im.utils

/**
 * Whether the floating video window of a call is shown.
 */
object FloatVideoWindowManager {
    @get:JvmName("isRunningValue")
    @set:JvmName("setRunning")
    var isRunning: Boolean = false

    @JvmStatic
    fun isRunning(): Boolean = isRunning
}
