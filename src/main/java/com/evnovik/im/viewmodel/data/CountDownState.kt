/*
 * Holds an optional count text and a finished flag that is false by default.
 */
package com.evnovik.im.viewmodel.data

data class CountDownState(val count: String? = null, val isDataFinish: Boolean = false)
