/*
 * Mutable bean carrying a group name, a roomId and an operInfo string; built with the default
 * constructor, so every field is null until its setter is called.
 */
package com.evnovik.im.core.model;

public class AlertGroupNameBean {
    private String groupName;
    private String operInfo;
    private String roomId;

    public String getGroupName() {
        return this.groupName;
    }

    public String getOperInfo() {
        return this.operInfo;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setOperInfo(String operInfo) {
        this.operInfo = operInfo;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }
}
