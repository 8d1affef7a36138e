/*
 * Same behaviour as ConflictToastRunnable: on run it reads "message" from the held JSON and passes
 * it to toast.
 */
package com.evnovik.im.common.utils

import com.evnovik.im.common.ext.toast

import org.json.JSONObject

class ErrorToastRunnable : Runnable {
    private val json: JSONObject

    constructor(json: JSONObject) {
        this.json = json
    }

    override fun run() {
        val content: String = json.getString("message")
        toast(content)
    }
}
