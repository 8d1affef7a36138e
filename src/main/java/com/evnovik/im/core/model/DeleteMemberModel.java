package com.evnovik.im.core.model;

import java.util.List;

/**
 * The body of the remove-members request: the group, the ids removed and who removes them.
 */
public class DeleteMemberModel {
    private String roomId;
    private List<String> userIds;
    private String operInfo;

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public String getOperInfo() {
        return operInfo;
    }

    public void setOperInfo(String operInfo) {
        this.operInfo = operInfo;
    }
}
