package com.evnovik.im.core.database;

import com.evnovik.im.core.database.dao.FriendInfoDao;
import com.evnovik.im.core.database.dao.GroupDao;
import com.evnovik.im.core.database.dao.MessageDao;
import com.evnovik.im.core.database.dao.RoomSettingHelper;
import com.evnovik.im.core.model.ConversationType;

/**
 * A row of the conversation list (LitePal table conversation), stored under roomId. msgNum and
 * onlineMessage count unread messages; hidden "1" hides it; topStatus "2" pins it (shieldFlag "2":
 * muted). The friend or group of the room and its settings are read on demand.
 */
public class Conversation extends BaseRecord<Conversation> {
    private String roomId;
    private String chatType;
    private String name;
    private String avatar;
    private String content;
    private long timestamp;
    private int msgNum;
    private int onlineMessage;
    private String hidden = "0";
    private boolean isEncrypted;
    private String isAtMe;
    private String draft;
    private String draftJSON;
    private String topStatus = "0";
    private String shieldFlag = "0";
    private boolean select;
    private boolean enable;
    private int searchCount;
    private int groupCount;
    private boolean isError;
    private transient ChatMessage chatMessage;
    private transient FriendInfo friendInfo;
    private transient GroupInfo groupInfo;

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

    public boolean getEncrypted() {
        return isEncrypted;
    }

    public void setEncrypted(boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public String getIsAtMe() {
        return isAtMe;
    }

    public void setIsAtMe(String isAtMe) {
        this.isAtMe = isAtMe;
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

    public int getSearchCount() {
        return searchCount;
    }

    public void setSearchCount(int searchCount) {
        this.searchCount = searchCount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public void setGroupCount(int groupCount) {
        this.groupCount = groupCount;
    }

    public boolean isError() {
        return isError;
    }

    public boolean getError() {
        return isError;
    }

    public void setError(boolean isError) {
        this.isError = isError;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }

    public void setChatMessage(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public String getHidden() {
        return hidden;
    }

    public void setHidden(String hidden) {
        this.hidden = hidden;
    }

    public String getTopStatus() {
        return topStatus;
    }

    public void setTopStatus(String topStatus) {
        this.topStatus = topStatus;
    }

    public String getShieldFlag() {
        return shieldFlag;
    }

    public void setShieldFlag(String shieldFlag) {
        this.shieldFlag = shieldFlag;
    }

    /** The friend of a single chat: by cryptoRoomId for an encrypted one, else by roomId. */
    public FriendInfo getFriendInfo() {
        if (friendInfo == null && roomId != null) {
            friendInfo = isEncrypted ? FriendInfoDao.INSTANCE.getFriendInfoFromCrypto(roomId)
                    : FriendInfoDao.INSTANCE.getFriendInfoFromRoomId(roomId);
        }
        return friendInfo;
    }

    public GroupInfo getGroupInfo() {
        if (groupInfo == null && roomId != null) groupInfo = GroupDao.INSTANCE.getGroupInfo(roomId);
        return groupInfo;
    }

    public RoomSettingRecords getRoomSetting() {
        return roomId == null ? null : RoomSettingHelper.INSTANCE.getRoomSetting(roomId);
    }

    public boolean isSingle() {
        return ConversationType.SINGLE_CHAT.getValue().equals(chatType);
    }

    /** A draft moves the conversation to now; cancelling moves it back to its last message. */
    public void updateDraftTime() {
        timestamp = System.currentTimeMillis();
    }

    public void cancelDraftTime() {
        ChatMessage last = roomId == null ? null : MessageDao.INSTANCE.getFirstMessageDesc(roomId);
        if (last != null) timestamp = last.getTimestamp();
    }

    /** Copies of one conversation (read again, or returned by the chat) are equal: lists find it by indexOf. */
    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof Conversation && roomId != null && roomId.equals(((Conversation) o).roomId);
    }

    @Override
    public int hashCode() {
        return roomId == null ? 0 : roomId.hashCode();
    }
}
