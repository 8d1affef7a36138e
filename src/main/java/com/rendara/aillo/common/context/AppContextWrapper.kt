/*
 * Keeps one process-wide wrapper around the Context passed to init; init must run before
 * applicationContext or baseContext are read, or the lateinit instance throws.
 */
package com.rendara.aillo.common.context

import android.content.Context
import android.content.ContextWrapper

/**
 * 全局持有的 Context 包装，供工具类获取上下文
 *
 */
class AppContextWrapper private constructor(context: Context) : ContextWrapper(context) {
    companion object {
        private lateinit var instance: AppContextWrapper
        fun init(context: Context): Context {
            instance = AppContextWrapper(context)
            return instance.baseContext
        }

        val applicationContext: Context
            get() = instance.applicationContext
        val baseContext: Context
            get() = instance.baseContext
    }
}
