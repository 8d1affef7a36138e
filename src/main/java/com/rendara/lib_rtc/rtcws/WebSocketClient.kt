/*
 * Gives one caller a thread-checked view of the process-wide socket held by RTCSocketHelper and
 * turns its callbacks into WebSocketConnectionEvents. connect() starts the shared socket, asks it
 * to reconnect, or reuses it, then attaches this instance's WSListener. The isReconnect flag
 * decides whether onOpen fires at once or waits for WSListener.onConnected. Incoming RTCResponse
 * messages are posted to the executor and delivered only while the shared state is CONNECTED.
 */
package com.rendara.lib_rtc.rtcws

import android.util.Log
import com.rendara.lib_rtc.notice.RTCResponse
import com.rendara.lib_rtc.rtcws.global.RTCSocketHelper
import com.rendara.lib_rtc.utilities.LooperExecutor
import com.zhangke.websocket.SimpleListener
import com.zhangke.websocket.WebSocketHandler
import com.zhangke.websocket.WebSocketManager
import java.net.URISyntaxException

class WebSocketClient(val serverUri: String, val token: String, val events: WebSocketConnectionEvents, val executor: LooperExecutor) {

    private val listener = WSListener()
    /**
     * True when onOpen must wait for a connected callback. For example, state CONNECTED leaves it
     * false, so onOpen runs at the end of connect(), while state NEW or CLOSED sets it and defers
     * onOpen.
     */
    private var isReconnect = false

    fun connect() {
        checkIfCalledOnValidThread()

        try {
            isReconnect = false
            if (RTCSocketHelper.connectionState === RTCSocketHelper.WebSocketConnectionState.NEW) {
                Log.e(TAG, "创建新的WS连接")
                WebSocketHandler.initGeneralWebSocket(
                        RTCSocketHelper.DEFAULT_SOCKET, RTCSocketHelper.getWeSocketSetting(serverUri, token)
                ).start()
                // This goes through getDefault(), so it has to follow the init call that names the
                // socket DEFAULT_SOCKET.
                RTCSocketHelper.initGlobalListener()
                isReconnect = true
            } else if (RTCSocketHelper.connectionState !== RTCSocketHelper.WebSocketConnectionState.CONNECTED){
                Log.e(TAG, "重新连接WS")
                isReconnect = true
                RTCSocketHelper.reconnect()
            }
            RTCSocketHelper.addListener(listener)
            if (!isReconnect){
                events.onOpen()
            }
        } catch (e: URISyntaxException) {
            events.onError(e)
        }
    }

    fun disconnect(waitForComplete: Boolean) {
        checkIfCalledOnValidThread()
        // Only this instance is detached; the shared socket and connectionState are left as they
        // are.
        RTCSocketHelper.removeListener(listener)
    }

    fun sendRequest(request: String) {
        checkIfCalledOnValidThread()
        Log.e(TAG, "sendRequest:$request")
        // With no socket under DEFAULT_SOCKET, the request is dropped without an error.
        getDefault()?.send(request)
    }


    fun getConnectionState(): RTCSocketHelper.WebSocketConnectionState {
        return RTCSocketHelper.connectionState
    }


    interface WebSocketConnectionEvents {

        fun onOpen()

        fun onMessage(cmd: String, data: String?)

        fun onClose()

        fun onError(e: Throwable)
    }

    private fun getDefault(): WebSocketManager? {
        return RTCSocketHelper.getDefault()
    }

    private fun checkIfCalledOnValidThread() {
        if (!executor.checkOnLooperThread()) {
            // connect, disconnect and sendRequest all stop here unless they run on the executor's
            // looper thread.
            throw IllegalStateException("WebSocket method is not called on valid thread")
        }
    }

    inner class WSListener : SimpleListener() {
        override fun onConnected() {
            super.onConnected()
            Log.e(TAG, "连接到WS")
            if (isReconnect){
                events.onOpen()
            }
        }

        override fun <T : Any?> onMessage(message: String?, data: T) {
            super.onMessage(message, data)
            Log.e(TAG, "message:$message")
            if (data is RTCResponse) {
                executor.execute(Runnable {
                    // The state is checked again on the executor, so a message queued just before
                    // a disconnect is not delivered.
                    if (RTCSocketHelper.connectionState === RTCSocketHelper.WebSocketConnectionState.CONNECTED){
                        events.onMessage(data.cmd, data.data)
                    }
                })
            }
        }

    }

    companion object {

        const val TAG = "WebSocketClient"
    }


}
