// Stand-in for the 0xZhangKe WebSocket library (com.zhangke.websocket, served by no registry
// here): turns what arrives (or fails to be sent) into the events given to the delivery.
package com.zhangke.websocket.dispatcher;

import com.zhangke.websocket.response.ErrorResponse;

public interface IResponseDispatcher {
    void onMessage(String message, ResponseDelivery delivery);

    void onSendDataError(ErrorResponse error, ResponseDelivery delivery);
}
