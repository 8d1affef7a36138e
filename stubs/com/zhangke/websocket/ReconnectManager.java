// Stand-in for the 0xZhangKe WebSocket library (com.zhangke.websocket, served by no registry
// here): decides when a socket that is not connected tries again.
package com.zhangke.websocket;

public interface ReconnectManager {
    /** Starts trying, unless it already is. */
    void startReconnect();

    void stopReconnect();

    boolean reconnecting();

    /** The socket connected. */
    void onConnected();

    /** The socket failed to connect or lost its connection. */
    void onConnectError(Throwable cause);

    void destroy();

    /** Told how a run of reconnect attempts ended. */
    interface OnConnectListener {
        void onConnected();

        void onDisconnect();
    }
}
