/*
 * Plain mutable bean holding one conversation's data: room id, name, avatar, chat type, last
 * content, two flag strings, two counters and a timestamp. Each field has a getter and setter and
 * there is no other logic, so any value, null included, is accepted.
 */
package com.evnovik.im.core.model;

public class BackUpConversation {
    private String avatar;
    private String chatType;
    private String content;
    /**
     * The flags are Strings rather than booleans, so any text can be stored and callers must agree
     * on its values.
     */
    private String isAtMe;
    private String isEncrypted;
    /**
     * The counters are primitive ints, so they start at 0 and can never be null, unlike the String
     * fields.
     */
    private int msgNum;
    private String name;
    private int onlineMessage;
    private String roomId;
    /**
     * Starts at 0 until set; the unit is whatever the caller supplies.
     */
    private long timestamp;

    public String getAvatar() {
        return this.avatar;
    }

    public String getChatType() {
        return this.chatType;
    }

    public String getContent() {
        return this.content;
    }

    public String getIsAtMe() {
        return this.isAtMe;
    }

    public String getIsEncrypted() {
        return this.isEncrypted;
    }

    public int getMsgNum() {
        return this.msgNum;
    }

    public String getName() {
        return this.name;
    }

    public int getOnlineMessage() {
        return this.onlineMessage;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIsAtMe(String isAtMe) {
        this.isAtMe = isAtMe;
    }

    public void setIsEncrypted(String isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOnlineMessage(int onlineMessage) {
        this.onlineMessage = onlineMessage;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
