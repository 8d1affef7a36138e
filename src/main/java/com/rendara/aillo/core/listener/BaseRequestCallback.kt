/*
 * Holds an optional requestCode and keeps the empty start, failure and completion defaults, so
 * subclasses implement only onSuccess.
 */
package com.rendara.aillo.core.listener

abstract class BaseRequestCallback<T>(val requestCode: Int? = null) :
    IOnRequestCallback<T> {
    override fun onComplete() {
        super.onComplete()

    }

    override fun onStart() {
        super.onStart()

    }

    override fun onFailure(code: Int?, message: String?) {
        super.onFailure(code, message)

    }


}
