package com.rendara.lib_rtc.rtcws.model;

import java.util.List;

/**
 * The "data" of an existingParticipants frame: the room entered and the members already in it.
 */
public class RoomInfo {
    private long roomId;
    private List<User> participants;

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public List<User> getParticipants() {
        return participants;
    }

    public void setParticipants(List<User> participants) {
        this.participants = participants;
    }
}
