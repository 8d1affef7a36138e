/*
 * Holds the single socket registered as DEFAULT_SOCKET and the state every WebSocketClient shares.
 * getWeSocketSetting builds its settings with RTCResponseDispatcher as the parser. A private
 * listener, attached by initGlobalListener, records connectionState and passes parsed messages and
 * error replies to rtcMsgHandler and rtcErrHandler on doAsync. Registered SimpleListeners are kept
 * both on the socket and in a local list, so reconnect() can notify them as well. Every socket
 * call goes through getDefault(), so calls made before the socket exists do nothing on the socket.
 */
package com.rendara.lib_rtc.rtcws.global

import android.util.Log
import com.alibaba.fastjson.JSON
import com.rendara.lib_rtc.notice.RTCResponse
import com.rendara.lib_rtc.utilities.doAsync
import com.zhangke.websocket.DefaultReconnectManager
import com.zhangke.websocket.ReconnectManager
import com.zhangke.websocket.SimpleListener
import com.zhangke.websocket.WebSocketHandler
import com.zhangke.websocket.WebSocketManager
import com.zhangke.websocket.WebSocketSetting
import com.zhangke.websocket.response.ErrorResponse
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide state for the one named socket. Only the private listener below and removeSocket
 * change connectionState.
 */
object RTCSocketHelper {

    const val TAG = "RTCSocketHelper"

    const val DEFAULT_SOCKET = "GroupRTCWebSocketClient"

    /**
     * Receives every parsed RTCResponse from a normal message; while it is null those messages are
     * dropped.
     */
    var rtcMsgHandler: RTCMsgHandler? = null
    /**
     * Receives the RTCResponse of an "error" reply; unparsable text never reaches it.
     */
    var rtcErrHandler: RTCMsgHandler? = null
    var connectionState: WebSocketConnectionState = WebSocketConnectionState.NEW
        private set
    /**
     * Copy-on-write, so reconnect callbacks can iterate while listeners are added or removed.
     */
    private val listeners = CopyOnWriteArrayList<SimpleListener>()

    fun getWeSocketSetting(url: String, token: String): WebSocketSetting {
        // socket连接配置
        val setting = WebSocketSetting()
        //连接地址
        setting.connectUrl = url
        Log.e(TAG, setting.connectUrl)
        val headers =
                mapOf("Authorization" to token)
        // The token is sent unchanged as the Authorization header value.
        setting.setHttpHeaders(headers)
        setting.connectTimeout = 15000
        setting.connectionLostTimeout = 40
        setting.setReconnectFrequency(60)
        // Every incoming frame is parsed by this dispatcher before any listener sees it.
        setting.responseProcessDispatcher = RTCResponseDispatcher()
        setting.setProcessDataOnBackground(true)
        setting.setReconnectWithNetworkChanged(true)
        return setting
    }

    fun getDefault(): WebSocketManager? {
        return WebSocketHandler.getWebSocket(DEFAULT_SOCKET)
    }

    fun reconnect(url: String, token: String) {
        getDefault()?.reconnect(getWeSocketSetting(url, token))
    }

    fun reconnect() {
        val manager = getDefault()
        manager?.let {
            // A new manager is installed on each call. Its callback updates connectionState
            // through the private listener first, so a WebSocketClient's onConnected already sees
            // CONNECTED when it fires onOpen.
            it.reconnectManager = DefaultReconnectManager(it, object : ReconnectManager.OnConnectListener{
                override fun onConnected() {
                    Log.e(TAG, "重连成功")
                    listener.onConnected()
                    for (simpleListener in listeners){
                        simpleListener.onConnected()
                    }
                }

                override fun onDisconnect() {
                    Log.e(TAG, "重连失败")
                    listener.onDisconnect()
                    for (simpleListener in listeners){
                        simpleListener.onDisconnect()
                    }
                }

            })
        }
        manager?.reconnect()
    }

    fun initGlobalListener() {
        getDefault()?.addListener(listener)
    }

    fun removeGlobalListener() {
        getDefault()?.removeListener(listener)
    }

    fun addListener(listener: SimpleListener) {
        getDefault()?.addListener(listener)
        // The listener is added to the local list even when no socket exists, so a later
        // reconnect() still notifies it.
        listeners.add(listener)
    }

    fun removeListener(listener: SimpleListener) {
        getDefault()?.removeListener(listener)
        listeners.remove(listener)
    }

    private val listener = object : SimpleListener() {

        override fun onConnected() {
            super.onConnected()
            connectionState = WebSocketConnectionState.CONNECTED
            Log.e(TAG, "onConnected")
        }

        override fun onConnectFailed(e: Throwable?) {
            super.onConnectFailed(e)
            connectionState = WebSocketConnectionState.ERROR
            Log.e(TAG, "onConnectFailed：$e")
        }

        override fun onDisconnect() {
            super.onDisconnect()
            connectionState = WebSocketConnectionState.CLOSED
            Log.e(TAG, "onDisconnect")
        }

        override fun onSendDataError(errorResponse: ErrorResponse?) {
            super.onSendDataError(errorResponse)
            doAsync {
                // RTCResponseDispatcher sets this only for an "error" reply.
                val reserved = errorResponse?.reserved
                reserved?.let { data ->
                    if (data is RTCResponse) {
                        Log.e(TAG, "error: ${JSON.toJSONString(data)}")
                        rtcErrHandler?.onMessage(data)
                    }
                }
                // The response is released after the handler call and for every error, with or
                // without a reserved object.
                errorResponse?.release()
            }
        }

        override fun <T : Any?> onMessage(message: String?, data: T) {
            super.onMessage(message, data)
            doAsync {
                // Runs alongside each WebSocketClient's own listener, which receives the same
                // message.
                if (data is RTCResponse) {
                    rtcMsgHandler?.onMessage(data)
                }
            }
        }
    }

    fun removeSocket() {
        WebSocketHandler.removeWebSocket(DEFAULT_SOCKET)
        // State goes back to NEW, so the next WebSocketClient.connect() creates a fresh socket
        // instead of reconnecting.
        connectionState = WebSocketConnectionState.NEW
    }

    enum class WebSocketConnectionState {
        NEW,
        CONNECTED,
        CLOSED,
        ERROR
    }

    /**
     * Both rtcMsgHandler and rtcErrHandler use this type.
     */
    interface RTCMsgHandler {
        fun onMessage(ata: RTCResponse)
    }
}
