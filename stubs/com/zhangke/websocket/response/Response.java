// Stand-in for the 0xZhangKe WebSocket library (com.zhangke.websocket, served by no registry
// here): one piece of data that went over a socket.
package com.zhangke.websocket.response;

public class Response<T> {
    private T responseData;

    public T getResponseData() {
        return responseData;
    }

    public void setResponseData(T responseData) {
        this.responseData = responseData;
    }
}
