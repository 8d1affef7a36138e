// Stand-in for the 0xZhangKe WebSocket library (com.zhangke.websocket, served by no registry
// here): makes the response objects a dispatcher fills.
package com.zhangke.websocket.response;

public class ResponseFactory {
    public static ErrorResponse createErrorResponse() {
        return new ErrorResponse();
    }

    public static <T> Response<T> createTextResponse() {
        return new Response<>();
    }
}
