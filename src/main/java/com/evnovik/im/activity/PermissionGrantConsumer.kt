package com.evnovik.im.activity

import io.reactivex.functions.Consumer

/**
 * Runs the wrapped action when the permission request emits true, and ignores false.
 */
class PermissionGrantConsumer<T>(private val action: () -> Unit) : Consumer<Boolean> {
    override fun accept(granted: Boolean) {
        if (granted) {
            action.invoke()
        }
    }
}
