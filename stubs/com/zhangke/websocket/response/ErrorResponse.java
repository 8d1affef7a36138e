// Stand-in for the 0xZhangKe WebSocket library (com.zhangke.websocket, served by no registry
// here): a failure handed to onSendDataError. Codes the socket sets: 0 network error (not
// connected), 2 connection not initialised; dispatchers may set their own.
package com.zhangke.websocket.response;

public class ErrorResponse {
    private int errorCode;
    private String description;
    private Throwable cause;
    private Response<?> responseData;
    private Object reserved;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Throwable getCause() {
        return cause;
    }

    public void setCause(Throwable cause) {
        this.cause = cause;
    }

    public Response<?> getResponseData() {
        return responseData;
    }

    public void setResponseData(Response<?> responseData) {
        this.responseData = responseData;
    }

    /** Anything the dispatcher wants the listener to have. */
    public Object getReserved() {
        return reserved;
    }

    public void setReserved(Object reserved) {
        this.reserved = reserved;
    }

    /** Drops what it holds once the listener is done with it. */
    public void release() {
        errorCode = 0;
        description = null;
        cause = null;
        responseData = null;
        reserved = null;
    }
}
