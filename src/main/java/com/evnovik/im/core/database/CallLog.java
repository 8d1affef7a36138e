package com.evnovik.im.core.database;

import java.util.ArrayList;
import java.util.List;

/**
 * A voice or video call in the call list (LitePal table calllog), stored under messageId.
 * rtcReadStatus 0 is an unseen call; count is filled by the grouped queries; messageIdList gathers the calls
 * that one row of the call list stands for.
 */
public class CallLog extends BaseRecord<CallLog> {
    private String messageId;
    private String backId;
    private String roomId;
    private String type;
    private String content;
    private String sender;
    private String receiver;
    private String userId;
    private String userName;
    private String duration;
    private String date;
    private long timestamp;
    private int rtcStatus;
    private int sessionType;
    private int rtcReadStatus;
    private int count;
    private boolean select;
    private transient List<CallLog> messageIdList = new ArrayList<>();

    @Override
    protected String[] keyWhere() {
        return new String[]{"messageId=?", messageId};
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getBackId() {
        return backId;
    }

    public void setBackId(String backId) {
        this.backId = backId;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRtcStatus() {
        return rtcStatus;
    }

    public void setRtcStatus(int rtcStatus) {
        this.rtcStatus = rtcStatus;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getRtcReadStatus() {
        return rtcReadStatus;
    }

    public void setRtcReadStatus(int rtcReadStatus) {
        this.rtcReadStatus = rtcReadStatus;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelect() {
        return select;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public List<CallLog> getMessageIdList() {
        return messageIdList;
    }

    public void setMessageIdList(List<CallLog> messageIdList) {
        this.messageIdList = messageIdList;
    }
}
