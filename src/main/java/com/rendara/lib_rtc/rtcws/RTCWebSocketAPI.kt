/*
 * Base signalling layer over WebSocketClient. connectWebSocket builds a client from the uri and
 * token and connects it on the LooperExecutor. send wraps a command and its parameters in a JSON
 * envelope and sends it on that executor, but only while the client reports CONNECTED. Subclasses
 * add the concrete commands and handle onMessage, while onOpen, onClose and onError are hooks with
 * empty or logging defaults.
 */
package com.rendara.lib_rtc.rtcws

import android.util.Log

import com.alibaba.fastjson.JSONObject
import com.rendara.lib_rtc.rtcws.global.RTCSocketHelper
import com.rendara.lib_rtc.utilities.LooperExecutor

abstract class RTCWebSocketAPI(val uri: String, val token: String, val executor: LooperExecutor) :
    WebSocketClient.WebSocketConnectionEvents {
    protected var client: WebSocketClient? = null
    val TAG = "RTCWebSocketAPI"

    fun connectWebSocket() {
        try {
            // Only a CONNECTED client stops this; in any other state a new client replaces the old
            // reference.
            if (isWebSocketConnected) return
            client = WebSocketClient(uri, token, this, executor)
            executor.execute { client?.connect() }
        } catch (e: Exception) {
            Log.e(TAG, "connectWebSocket", e)
        }
    }

    val isWebSocketConnected: Boolean get() {
        return client != null && client?.getConnectionState() === RTCSocketHelper.WebSocketConnectionState.CONNECTED
    }

    fun disconnectWebSocket() {
        try {
            if (client != null) executor.execute { client?.disconnect(false) }
        } catch (e: Exception) {
            Log.e(TAG, "disconnectWebSocket", e)
        }
    }

    protected fun send(method: String, namedParameters: HashMap<String, Any?>?) {
        try {
            val g = JSONObject()
            g.put("cmd", method)
            // Every request carries the same requestId, 1.
            g.put("requestId", 1)
            val params = JSONObject()
            namedParameters?.run {
                for ((key, value) in this) {
                    params[key] = value
                }
            }
            g["data"] = params
            // The connection check runs inside the executor task, so a message queued while
            // disconnected is dropped, not retried.
            executor.execute {
                if (isWebSocketConnected) {
                    client?.sendRequest(g.toString())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "send: $method", e)
        }
    }

    override fun onOpen() {}
    override fun onClose() {}
    override fun onError(e: Throwable) {
        Log.e(TAG, "onError: ${e?.message}", e)
    }
}
