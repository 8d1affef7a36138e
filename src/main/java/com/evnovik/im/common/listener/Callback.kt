package com.evnovik.im.common.listener

/**
 * The outcome of a check that either lets the caller go on or stops it.
 */
abstract class Callback {
    abstract fun onSuccess()

    open fun onError() {}
}
