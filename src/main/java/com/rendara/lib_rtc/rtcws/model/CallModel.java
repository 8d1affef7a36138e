package com.rendara.lib_rtc.rtcws.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An invitation to a multi-party call (or a missed one): the room, who called when and with which media, the
 * members called and those already in the room.
 */
public class CallModel {
    private long roomId;
    private User sender;
    private long callTime;
    private String mediaType;
    private List<User> callList = new ArrayList<>();
    private List<User> participants = new ArrayList<>();

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public User getSender() {
        return sender;
    }

    public void setSender(User sender) {
        this.sender = sender;
    }

    public long getCallTime() {
        return callTime;
    }

    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public List<User> getCallList() {
        return callList;
    }

    public void setCallList(List<User> callList) {
        this.callList = callList;
    }

    public List<User> getParticipants() {
        return participants;
    }

    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }
}
