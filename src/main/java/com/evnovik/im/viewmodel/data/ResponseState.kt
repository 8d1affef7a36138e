/*
 * Holds an optional error message and a success flag that is false by default.
 */
package com.evnovik.im.viewmodel.data

data class ResponseState(val error: String? = null, val isSuccess: Boolean = false)
