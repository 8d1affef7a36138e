package com.rendara.lib_rtc.rtcws.model;
/**
 * The "data" of a refused frame: who refused the call in which room, with an optional quick reply.
 */
public class RefusedResponse {
    private long roomId;
    private long userId;
    private String fastReply;

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getFastReply() {
        return fastReply;
    }

    public void setFastReply(String fastReply) {
        this.fastReply = fastReply;
    }
}
