/*
 * Mutable holder for adding members to a group room: the roomId, the user ids, member beans and an
 * operInfo string, all set in the constructor and replaceable through setters.
 */
package com.evnovik.im.core.model;

import java.util.List;

public class AddGroupMemberModel {
    private List<MyMemberBean> members;
    private String operInfo;
    private String roomId;
    private List<String> userIds;

    /**
     * The lists are stored by reference, so later changes made by the caller to those lists show
     * through here; null arguments are accepted as they are.
     */
    public AddGroupMemberModel(String roomId, List<String> userIds, List<MyMemberBean> members, String operInfo) {
        this.roomId = roomId;
        this.userIds = userIds;
        this.members = members;
        this.operInfo = operInfo;
    }

    public List<MyMemberBean> getMembers() {
        return this.members;
    }

    public String getOperInfo() {
        return this.operInfo;
    }

    public String getRoomId() {
        return this.roomId;
    }

    public List<String> getUserIds() {
        return this.userIds;
    }

    public void setMembers(List<MyMemberBean> members) {
        this.members = members;
    }

    public void setOperInfo(String operInfo) {
        this.operInfo = operInfo;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }
}
