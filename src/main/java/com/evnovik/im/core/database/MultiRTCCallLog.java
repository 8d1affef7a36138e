package com.evnovik.im.core.database;

import org.litepal.crud.DataSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A multi-party call (LitePal table multirtccalllog): its room, when it was placed (callTime) and
 * answered (timestamp), how long it ran, audio or video (rtcType), in_bound or out_bound (callType),
 * and the other people called (members, rows of calluserlog by multirtccalllog_id).
 */
public class MultiRTCCallLog extends DataSupport implements Serializable {
    private long id;
    private long roomId;
    private String sessionId;
    private long callTime;
    private long timestamp;
    private long duration;
    private String rtcType;
    private String callType;
    private List<CallUserLog> members = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public long getCallTime() {
        return callTime;
    }

    public void setCallTime(long callTime) {
        this.callTime = callTime;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getRtcType() {
        return rtcType;
    }

    public void setRtcType(String rtcType) {
        this.rtcType = rtcType;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public List<CallUserLog> getMembers() {
        return members;
    }

    public void setMembers(List<CallUserLog> members) {
        this.members = members;
    }
}
