package com.evnovik.im.core.database;

/**
 * Settings of one chat room (LitePal table roomsettingrecords), stored under roomId: pinned
 * (topFlag) and muted (shieldFlag) as "true"/"false", and the disappearing-message time.
 */
public class RoomSettingRecords extends BaseRecord<RoomSettingRecords> {
    private String roomId;
    private String topFlag;
    private String shieldFlag;
    private int disappearingMessage;

    @Override
    protected String[] keyWhere() {
        return new String[]{"roomId=?", roomId};
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getTopFlag() {
        return topFlag;
    }

    public void setTopFlag(String topFlag) {
        this.topFlag = topFlag;
    }

    public String getShieldFlag() {
        return shieldFlag;
    }

    public void setShieldFlag(String shieldFlag) {
        this.shieldFlag = shieldFlag;
    }

    public int getDisappearingMessage() {
        return disappearingMessage;
    }

    public void setDisappearingMessage(int disappearingMessage) {
        this.disappearingMessage = disappearingMessage;
    }

    public boolean isTop() {
        return "true".equals(topFlag);
    }

    public boolean isShield() {
        return "true".equals(shieldFlag);
    }
}
