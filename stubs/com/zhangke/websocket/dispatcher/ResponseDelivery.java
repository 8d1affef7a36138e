// Stand-in for the 0xZhangKe WebSocket library (com.zhangke.websocket, served by no registry
// here): hands each event on to every listener of a socket.
package com.zhangke.websocket.dispatcher;

import com.zhangke.websocket.SocketListener;

public interface ResponseDelivery extends SocketListener {
    boolean isEmpty();
}
