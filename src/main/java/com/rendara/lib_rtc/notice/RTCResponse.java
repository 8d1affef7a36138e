package com.rendara.lib_rtc.notice;
/**
 * One frame of the room socket: the command and its "data" payload, kept as JSON text for the handler to parse.
 */
public class RTCResponse {
    private String cmd = "";
    private Integer requestId;
    private String data;

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public Integer getRequestId() {
        return requestId;
    }

    public void setRequestId(Integer requestId) {
        this.requestId = requestId;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
