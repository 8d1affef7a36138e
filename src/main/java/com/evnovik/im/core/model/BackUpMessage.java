package com.evnovik.im.core.model;

/**
 * Plain mutable bean with one private field per message attribute and a getter and setter for
 * each; it holds no logic and checks nothing, so nulls and any numbers pass through unchanged.
 */
public class BackUpMessage {
    private String backId;
    private String content;
    /**
     * Primitive int, so it is 0 until set; ChatPlace, by contrast, starts its own cryptoType at 2.
     */
    private int cryptoType;
    /**
     * Duration is kept as a String, not a number, so any parsing is up to the code that reads it.
     */
    private String duration;
    private String fileKey;
    private String fileName;
    /**
     * File size is also a String; neither this nor fileName or fileKey is checked against the
     * others.
     */
    private String fileSize;
    /**
     * An int rather than a boolean, so values other than 0 and 1 can be stored; 0 until set.
     */
    private int isCryptoMessage;
    private String locationInfo;
    private String measureInfo;
    private String messageId;
    private String realFilePath;
    private String receiver;
    /**
     * roomId is the same key the DAO classes in this program use to find a room's rows.
     */
    private String roomId;
    /**
     * Primitive int, 0 until set.
     */
    private int rtcStatus;
    private String sender;
    private String sourceId;
    /**
     * Primitive long, so it starts at 0 rather than null; the unit is whatever the caller
     * supplies.
     */
    private long timestamp;
    /**
     * Message type is free text, with no enum restricting its values.
     */
    private String type;

    public String getBackId() {
        return this.backId;
    }

    public String getContent() {
        return this.content;
    }

    public int getCryptoType() {
        return this.cryptoType;
    }

    public String getDuration() {
        return this.duration;
    }

    public String getFileKey() {
        return this.fileKey;
    }

    public String getFileName() {
        return this.fileName;
    }

    public String getFileSize() {
        return this.fileSize;
    }

    public int getIsCryptoMessage() {
        return this.isCryptoMessage;
    }

    public String getLocationInfo() {
        return this.locationInfo;
    }

    public String getMeasureInfo() {
        return this.measureInfo;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getRealFilePath() {
        return this.realFilePath;
    }

    public String getReceiver() {
        return this.receiver;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public int getRtcStatus() {
        return this.rtcStatus;
    }

    public String getSender() {
        return this.sender;
    }

    public String getSourceId() {
        return this.sourceId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getType() {
        return this.type;
    }

    public void setBackId(String backId) {
        this.backId = backId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCryptoType(int cryptoType) {
        this.cryptoType = cryptoType;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setFileKey(String fileKey) {
        this.fileKey = fileKey;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setIsCryptoMessage(int isCryptoMessage) {
        this.isCryptoMessage = isCryptoMessage;
    }

    public void setLocationInfo(String locationInfo) {
        this.locationInfo = locationInfo;
    }

    public void setMeasureInfo(String measureInfo) {
        this.measureInfo = measureInfo;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setRealFilePath(String realFilePath) {
        this.realFilePath = realFilePath;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setRtcStatus(int rtcStatus) {
        this.rtcStatus = rtcStatus;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setType(String type) {
        this.type = type;
    }
}
