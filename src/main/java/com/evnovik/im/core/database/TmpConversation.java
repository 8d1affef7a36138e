/*
 * Holds one stranger chat as a row and reads it back through plain getters and setters. keyWhere
 * gives BaseRecord the condition "roomId=?" with this room's id as its argument, so roomId must be
 * set before that condition is used. Two accessors compute their values: getAilloId reads userId,
 * and getRoomSetting asks RoomSettingHelper for the room's settings.
 */
package com.evnovik.im.core.database;

import com.evnovik.im.core.database.dao.RoomSettingHelper;

/**
 * A chat with a stranger, kept in the temporary chat box (LitePal table tmpconversation), stored
 * under roomId; userId is the stranger's id. The same counters and flags as Conversation.
 */
public class TmpConversation extends BaseRecord<TmpConversation> {
    private String roomId;
    private String chatType;
    private String name;
    private String avatar;
    private String sex;
    private String userId;
    private String content;
    private long timestamp;
    private int msgNum;
    private int onlineMessage;
    /**
     * Stored as text and starts at "0", so a new record reads "0" here, never null, until
     * setHidden changes it.
     */
    private String hidden = "0";
    private boolean isEncrypted;
    private String draft;
    private String draftJSON;
    private boolean isError;
    private boolean select;
    /**
     * Marked transient, so Java serialization skips it and it has to be set again on a
     * deserialized copy.
     */
    private transient FriendInfo friendInfo;

    @Override
    protected String[] keyWhere() {
        // The condition and its single argument; when roomId is still null the argument is null.
        return new String[]{"roomId=?", roomId};
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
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

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getMsgNum() {
        return msgNum;
    }

    public void setMsgNum(int msgNum) {
        this.msgNum = msgNum;
    }

    public int getOnlineMessage() {
        return onlineMessage;
    }

    public void setOnlineMessage(int onlineMessage) {
        this.onlineMessage = onlineMessage;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

    /**
     * Returns the same field as isEncrypted, so either name reads the one flag.
     */
    public boolean getEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public String getDraft() {
        return draft;
    }

    public void setDraft(String draft) {
        this.draft = draft;
    }

    public String getDraftJSON() {
        return draftJSON;
    }

    public void setDraftJSON(String draftJSON) {
        this.draftJSON = draftJSON;
    }

    public boolean isError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public boolean isSelect() {
        return select;
    }

    /**
     * Returns the same field as isSelect.
     */
    public boolean getSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public FriendInfo getFriendInfo() {
        return friendInfo;
    }

    public void setFriendInfo(FriendInfo friendInfo) {
        this.friendInfo = friendInfo;
    }

    public String getHidden() {
        return hidden;
    }

    public void setHidden(String hidden) {
        this.hidden = hidden;
    }

    /**
     * No field of its own: it returns userId, so setUserId changes this value too.
     */
    public String getAilloId() {
        return userId;
    }

    /**
     * Null when roomId is unset; otherwise each call asks RoomSettingHelper again, because nothing
     * is cached on this object.
     */
    public RoomSettingRecords getRoomSetting() {
        return roomId == null ? null : RoomSettingHelper.INSTANCE.getRoomSetting(roomId);
    }
}
