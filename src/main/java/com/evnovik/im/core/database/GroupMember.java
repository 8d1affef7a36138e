package com.evnovik.im.core.database;

import com.evnovik.im.core.listener.IndexableEntity;

/**
 * A member of a group (LitePal table groupmember), stored under roomId and userId. adminType:
 * 9 owner, 1 manager, 0 member; delFlag "true" marks one who left. operating marks the plus (1) and
 * minus (-1) tiles that screens put after the members.
 */
public class GroupMember extends BaseRecord<GroupMember> implements IndexableEntity {
    private String roomId;
    private String userId;
    private String name;
    private String showName;
    private String avatar;
    private int adminType;
    private String delFlag = "false";
    private boolean forbidSpeakFlag;
    private boolean select;
    private boolean enable;
    private int operating;
    private String pinyin;

    @Override
    protected String[] keyWhere() {
        return new String[]{"roomId=? and userId=?", roomId, userId};
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** My nickname in the group is the name the group shows for me; none set leaves that name. */
    public String getNickName() {
        return showName;
    }

    public void setNickName(String nickName) {
        if (nickName != null && !nickName.isEmpty()) this.showName = nickName;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getAdminType() {
        return adminType;
    }

    public void setAdminType(int adminType) {
        this.adminType = adminType;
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

    public boolean isSelect() {
        return select;
    }

    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getOperating() {
        return operating;
    }

    public void setOperating(int operating) {
        this.operating = operating;
    }

    public String getPinyin() {
        return pinyin;
    }

    public void setPinyin(String pinyin) {
        this.pinyin = pinyin;
    }

    public String getDelFlag() {
        return delFlag;
    }

    public void setDelFlag(String delFlag) {
        this.delFlag = delFlag;
    }

    /** The pinyin that the contact index gives back, the sort key of the lists. */
    public String getSortName() {
        return pinyin;
    }

    @Override
    public String getFieldIndexBy() {
        return showName;
    }

    @Override
    public void setFieldIndexBy(String fieldIndexBy) {
        this.showName = fieldIndexBy;
    }

    @Override
    public void setFieldPinyinIndexBy(String fieldPinyinIndexBy) {
        this.pinyin = fieldPinyinIndexBy;
    }
}
