// Stand-in for the 0xZhangKe WebSocket library (com.zhangke.websocket, served by no registry
// here): the events a socket's listeners receive.
package com.zhangke.websocket;

import com.zhangke.websocket.response.ErrorResponse;

public interface SocketListener {
    void onConnected();

    void onConnectFailed(Throwable e);

    void onDisconnect();

    void onSendDataError(ErrorResponse errorResponse);

    /** A text frame; data is what the setting's dispatcher made of it (null for SimpleDispatcher). */
    <T> void onMessage(String message, T data);
}
