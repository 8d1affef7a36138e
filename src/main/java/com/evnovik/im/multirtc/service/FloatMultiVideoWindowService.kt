/*
 * Bound service that owns the floating call window. A client binds, gets the service instance
 * through MyBinder, then calls setEglContext to show the overlay and callingStatus to switch it
 * between timer and status text. Destroying the service removes the overlay.
 */
package com.evnovik.im.multirtc.service

import android.app.Service
import android.content.Intent
import android.os.Binder

class FloatMultiVideoWindowService : Service() {
    private val floatVideoWindowManager: FloatMultiVideoWindowManager by lazy { FloatMultiVideoWindowManager(applicationContext) }


    fun setEglContext(calling: Boolean, second: Long) {
        floatVideoWindowManager.startFloatingView(calling, second)
    }

    override fun onBind(intent: Intent): MyBinder {
        return MyBinder()
    }

    inner class MyBinder : Binder() {
        val service: FloatMultiVideoWindowService
            get() = this@FloatMultiVideoWindowService
    }

    override fun onDestroy() {
        super.onDestroy()
        // If the overlay was never shown, this only builds the manager, and removeFloatingView
        // finds no layout to remove.
        floatVideoWindowManager.removeFloatingView()
    }

    fun callingStatus(calling: Boolean) {
        floatVideoWindowManager.callingStatus(calling)
    }
}
