/*
 * Turns any object, null included, into JSON with one shared Gson instance.
 */
package com.evnovik.im.common.utils

import com.google.gson.Gson

object GsonHelper {
    private val gson = Gson()

    fun toJson(any: Any?): String = gson.toJson(any)
}
