/*
 * Only onSuccess is required; the other three hooks default to no-ops.
 */
package com.rendara.aillo.core.listener

interface IOnRequestCallback<T> {

    fun onSuccess(t: T?)

    fun onFailure(code: Int?, message: String?) {

    }

    fun onStart() {

    }

    fun onComplete() {

    }
}
