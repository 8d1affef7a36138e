/*
 * Flags repeat clicks using one last-accepted time and one method name, both shared by all
 * callers.
 */
package com.evnovik.im.common.aop

import android.os.SystemClock

object ClickUtil {
    private var mLastClickTime: Long = 0
    private var mLastMethodName = ""

    fun isFastDoubleClick(intervalMillis: Long, methodName: String): Boolean {
        val currentClickTime = SystemClock.elapsedRealtime()
        val elapsedTime = Math.abs(currentClickTime - mLastClickTime)
        if (elapsedTime < intervalMillis) {
            // 如果当前方法名和上次方法名不同的话就返回 false
            if (mLastMethodName != methodName) {
                mLastMethodName = methodName
                return false
            }
            // The same method inside the window is blocked without moving the time: with interval
            // 500, accepted at 1000, blocked at 1300, accepted at 1600.
            return true
        }
        mLastClickTime = currentClickTime
        mLastMethodName = methodName
        return false
    }
}
