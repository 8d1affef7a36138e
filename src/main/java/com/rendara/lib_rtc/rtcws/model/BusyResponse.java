package com.rendara.lib_rtc.rtcws.model;
/**
 * The "data" of a busy frame: the invited member who is in another call.
 */
public class BusyResponse {
    private long userId;

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
