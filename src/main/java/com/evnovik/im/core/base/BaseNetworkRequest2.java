/*
 * Holds one response's status code, message and typed payload; only isSuccess interprets them, by
 * comparing the status with 200.
 */
package com.evnovik.im.core.base;

/**
 * The envelope of every server response: {status, message, data}; status 200 is success.
 */
public class BaseNetworkRequest2<T> {
    private int status;
    private String message;
    private T data;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * Any other status, including the 0 of a status never set, counts as failure.
     */
    public boolean isSuccess() {
        return status == 200;
    }
}
