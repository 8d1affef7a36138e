package com.evnovik.im.core.database;

import com.evnovik.im.core.listener.IndexableEntity;
import java.util.List;

/**
 * A group (LitePal table groupinfo), stored under roomId. status 0 is an active group;
 * isEncryptGroup 1 an end-to-end encrypted one (isEncrypt reads the same flag).
 */
public class GroupInfo extends BaseRecord<GroupInfo> implements IndexableEntity {
    private String roomId;
    private String name;
    private String avatar;
    private String owner;
    private String creator;
    private int memberCount;
    private int status;
    private int isEncryptGroup;
    private String isForbidAdd;
    private String isInviteSwitch;
    private boolean forbidSpeakFlag;
    private boolean isThousandsFlag;
    private boolean isTop;
    private boolean select;
    private long mesDeleteTime;
    private List<String> userIds;
    private List<String> userNames;
    private String pinyin;
    private int searCount;
    private transient List<GroupMember> groupMembers;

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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public void setMemberCount(int memberCount) {
        this.memberCount = memberCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsEncryptGroup() {
        return isEncryptGroup;
    }

    public void setIsEncryptGroup(int isEncryptGroup) {
        this.isEncryptGroup = isEncryptGroup;
    }

    public String getIsForbidAdd() {
        return isForbidAdd;
    }

    public void setIsForbidAdd(String isForbidAdd) {
        this.isForbidAdd = isForbidAdd;
    }

    public String getIsInviteSwitch() {
        return isInviteSwitch;
    }

    public void setIsInviteSwitch(String isInviteSwitch) {
        this.isInviteSwitch = isInviteSwitch;
    }

    public boolean isForbidSpeakFlag() {
        return forbidSpeakFlag;
    }

    public boolean getForbidSpeakFlag() {
        return forbidSpeakFlag;
    }

    public void setForbidSpeakFlag(boolean forbidSpeakFlag) {
        this.forbidSpeakFlag = forbidSpeakFlag;
    }

    public boolean isThousandsFlag() {
        return isThousandsFlag;
    }

    public void setThousandsFlag(boolean isThousandsFlag) {
        this.isThousandsFlag = isThousandsFlag;
    }

    public boolean isTop() {
        return isTop;
    }

    public void setTop(boolean isTop) {
        this.isTop = isTop;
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

    public long getMesDeleteTime() {
        return mesDeleteTime;
    }

    public void setMesDeleteTime(long mesDeleteTime) {
        this.mesDeleteTime = mesDeleteTime;
    }

    public List<String> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<String> userIds) {
        this.userIds = userIds;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public void setUserNames(List<String> userNames) {
        this.userNames = userNames;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public int getSearCount() {
        return searCount;
    }

    public void setSearCount(int searCount) {
        this.searCount = searCount;
    }

    public List<GroupMember> getGroupMembers() {
        return groupMembers;
    }

    public void setGroupMembers(List<GroupMember> groupMembers) {
        this.groupMembers = groupMembers;
    }

    public int getIsEncrypt() {
        return isEncryptGroup;
    }

    public boolean isOwner(String userId) {
        return owner != null && owner.equals(userId);
    }

    /** The pinyin that the contact index gives back, the sort key of the lists. */
    public String getSortName() {
        return pinyin;
    }

    @Override
    public String getFieldIndexBy() {
        return name;
    }

    @Override
    public void setFieldIndexBy(String fieldIndexBy) {
        this.name = fieldIndexBy;
    }

    @Override
    public void setFieldPinyinIndexBy(String fieldPinyinIndexBy) {
        this.pinyin = fieldPinyinIndexBy;
    }
}
