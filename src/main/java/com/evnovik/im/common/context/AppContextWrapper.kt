/*
 * Holds one wrapper around the context passed to init, which BaseApplication calls at the start of
 * its onCreate, so code without a context can reach it.
 */
package com.evnovik.im.common.context

import android.content.Context
import android.content.ContextWrapper

/**
 * The application context, held for utilities that have no context of their own.
 */
class AppContextWrapper private constructor(context: Context) : ContextWrapper(context) {
    companion object {
        private var instance: AppContextWrapper? = null

        /**
         * Each call replaces the held wrapper and returns the context it was given.
         */
        fun init(context: Context): Context {
            val wrapper = AppContextWrapper(context)
            instance = wrapper
            return wrapper.baseContext
        }

        /**
         * Throws NullPointerException before init has run.
         */
        fun getApplicationContext(): Context = instance!!.applicationContext

        fun getBaseContext(): Context = instance!!.baseContext

        /**
         * JvmName avoids a JVM signature clash with getApplicationContext().
         */
        @get:JvmName("applicationContextValue")
        val applicationContext: Context
            get() = getApplicationContext()

        @get:JvmName("baseContextValue")
        val baseContext: Context
            get() = getBaseContext()
    }
}
