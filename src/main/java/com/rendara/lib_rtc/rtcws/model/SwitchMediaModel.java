package com.rendara.lib_rtc.rtcws.model;
/**
 * The "data" of a switch frame: a member turned video ("video") or audio only ("audio").
 */
public class SwitchMediaModel {
    private long roomId;
    private long userId;
    private String mediaType;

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

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }
}
