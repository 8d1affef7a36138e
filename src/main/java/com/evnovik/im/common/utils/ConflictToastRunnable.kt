/*
 * When run, shows the JSON's "message" string through toast; JSONObject.getString throws if that
 * key is missing.
 */
package com.evnovik.im.common.utils

import com.evnovik.im.common.ext.toast

import org.json.JSONObject

class ConflictToastRunnable : Runnable {
    private val json: JSONObject

    constructor(json: JSONObject) {
        this.json = json
    }

    override fun run() {
        val content = json.getString("message")
        toast(content)
    }
}
