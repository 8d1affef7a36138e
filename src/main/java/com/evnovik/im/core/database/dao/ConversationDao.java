/*
 * Queries and updates conversation rows through LitePal. It looks rows up by roomId, builds
 * filtered lists for display, forwarding and unread counts, and copies top and shield flags from
 * RoomSettingRecords. Most writes first load the row with getConversation and then replaceSave it,
 * so a roomId that has no row is skipped silently. Flags are strings: topStatus and shieldFlag use
 * "2" for set and "0" for clear, and hidden uses "1" and "0". Deleting a list of conversations
 * also marks their chat messages deleted.
 */
package com.evnovik.im.core.database.dao;

import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.Conversation;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.RoomSettingRecords;
import com.evnovik.im.core.model.ConversationType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.litepal.crud.DataSupport;

public final class ConversationDao {
    public static final ConversationDao INSTANCE = new ConversationDao();

    private ConversationDao() {
    }

    /**
     * Soft delete: sets isDelete to "1" on every message of the room instead of removing the rows.
     */
    private static void deleteChatMessage(String roomId) {
        ChatMessage chatmsg = new ChatMessage();
        chatmsg.setIsDelete(String.valueOf(1));
        chatmsg.updateAll("roomId=?", roomId);
    }

    private static java.util.List<Conversation> getConversationsAllFromForward() {
        // Forward targets are visible rows that are neither TMP_CHAT_BOX nor SYSTEM_NOTIFICATION
        // and not room "100001", pinned first, then newest.
        List<Conversation> conversations = DataSupport.where("hidden = ? and chatType != ? and chatType != ? and roomId != ?", String.valueOf(0), ConversationType.TMP_CHAT_BOX.getValue(), ConversationType.SYSTEM_NOTIFICATION.getValue(), "100001").order("topStatus desc,timestamp desc").find(Conversation.class);
        return conversations;
    }

    private static java.util.List<Conversation> getConversationsCryptoFromForward() {
        // Same filter as getConversationsAllFromForward, limited to isEncrypted "1".
        List<Conversation> conversations = DataSupport.where("isEncrypted = ? and hidden = ? and chatType != ? and chatType != ? and roomId != ?", "1", String.valueOf(0), ConversationType.TMP_CHAT_BOX.getValue(), ConversationType.SYSTEM_NOTIFICATION.getValue(), "100001").order("topStatus desc,timestamp desc").find(Conversation.class);
        return conversations;
    }

    private static java.util.List<Conversation> getConversationsFromForward() {
        // Same filter as getConversationsAllFromForward, limited to isEncrypted "0".
        List<Conversation> conversations = DataSupport.where("isEncrypted = ? and hidden = ? and chatType != ? and chatType != ? and roomId != ?", "0", String.valueOf(0), ConversationType.TMP_CHAT_BOX.getValue(), ConversationType.SYSTEM_NOTIFICATION.getValue(), "100001").order("topStatus desc,timestamp desc").find(Conversation.class);
        return conversations;
    }

    private static java.util.List<Conversation> getConversationsToOrdinary() {
        // Sorting topStatus descending as text puts "2" (pinned) before "0".
        List<Conversation> conversations = DataSupport.where("hidden=? and isEncrypted = ?", String.valueOf(0), "0").order("topStatus desc,timestamp desc").find(Conversation.class);
        return conversations;
    }

    private static void saveConversationBlackFlag(String roomId, String blacklistFlag) {
        Conversation conversation = getConversation(roomId);
        if (conversation != null) {
            // hidden becomes "1" only when the flag is exactly "true"; null or any other value
            // gives "0".
            conversation.setHidden("true".equals(blacklistFlag) ? "1" : "0");
            conversation.replaceSave();
        }

    }

    /**
     * Removes only the first row for the room and leaves its messages, unlike the list overload,
     * which also marks messages deleted.
     */
    public static void deleteConversation(String roomId) {
        Conversation conversation = getConversation(roomId);
        if (conversation != null) {
            conversation.delete();
        }

    }

    /**
     * Deletes every row of each room but does not touch their messages.
     */
    public static void deleteConversationFromRoom(List<String> list) {
        Iterator<String> iterator = list.iterator();

        while (iterator.hasNext()) {
            String it = iterator.next();
            DataSupport.deleteAll(Conversation.class, "roomId=?", it);
        }

    }

    public static Conversation getConversation(String roomId) {
        // Returns null when no row matches.
        return DataSupport.where("roomId=?", roomId).findFirst(Conversation.class);
    }

    public static List<Conversation> getConversations() {
        List<Conversation> conversations;
        // isHidden returns false, so the else branch runs and every row is returned, hidden and
        // encrypted ones included.
        if (CryptoSettingDao.INSTANCE.isHidden()) {
            conversations = getConversationsToOrdinary();
        } else {
            conversations = DataSupport.order("topStatus desc,timestamp desc").find(Conversation.class);
        }
        return conversations;
    }

    public static List<Conversation> getConversationsToEncrypted() {
        // Ordered by timestamp only, so pinned rows get no priority here.
        List<Conversation> conversations = DataSupport.where("hidden=? and isEncrypted = ?", String.valueOf(0), "1").order("timestamp desc").find(Conversation.class);
        return conversations;
    }

    public static List<Conversation> getConversationsToForward(boolean encrypted, boolean fileterEncrypted) {
        // With fileterEncrypted false, encrypted is ignored and both kinds are returned; with
        // true, encrypted picks isEncrypted "1" or "0".
        return fileterEncrypted ? (encrypted ? getConversationsCryptoFromForward() : getConversationsFromForward()) : getConversationsAllFromForward();
    }

    /**
     * Leaves out the given room and room "100008". Keeps rows with unread messages (onlineMessage or
     * msgNum not "0").
     */
    public static List<Conversation> getUnReadConversations(String roomId) {
        List<Conversation> tmplist = DataSupport.where("roomId !=? and roomId != ? and (onlineMessage != ? or msgNum != ?)", roomId, "100008", "0", "0").find(Conversation.class);
        ArrayList<Conversation> list = new ArrayList<>();

        // Shielded rooms are left out.
        for (Conversation it : tmplist) {
            // A null element or a missing room setting counts as not shielded, so the row is kept.
            RoomSettingRecords roomSetting = it != null ? it.getRoomSetting() : null;
            if (!(roomSetting != null && roomSetting.isShield())) {
                list.add(it);
            }
        }

        return list;
    }

    public static boolean isGroupChat(String roomId) {
        Conversation conversation = getConversation(roomId);
        // True only for chatType exactly "group"; a missing row gives false.
        return "group".equals(conversation != null ? conversation.getChatType() : null);
    }

    /**
     * Changes the passed object without saving it, so the caller must save it; with no stored
     * setting it is left as it was.
     */
    public static void setConversationStatus(Conversation conversation) {
        RoomSettingRecords roomSetting = RoomSettingHelper.INSTANCE.getRoomSetting(conversation.getRoomId());
        if (roomSetting != null) {
            conversation.setTopStatus(roomSetting.isTop() ? "2" : "0");
            conversation.setShieldFlag(roomSetting.isShield() ? "2" : "0");
        }

    }

    /**
     * Unlike setConversationStatus, this saves the row at once with replaceSave.
     */
    public static void updateConversation(Conversation conversation, RoomSettingRecords roomSettingRecords) {
        conversation.setTopStatus(roomSettingRecords.isTop() ? "2" : "0");
        conversation.setShieldFlag(roomSettingRecords.isShield() ? "2" : "0");
        conversation.replaceSave();
    }

    /**
     * The same blacklist flag goes to both the plain room and the crypto room, each only when its
     * id is set and its row exists.
     */
    public static void updateConversationBlack(FriendInfo friendInfo) {
        if (friendInfo != null) {
            String roomId = friendInfo.getRoomId();
            if (roomId != null) {
                INSTANCE.saveConversationBlackFlag(roomId, friendInfo.getBlacklistFlag());
            }
        }

        if (friendInfo != null) {
            String cryptoRoomId = friendInfo.getCryptoRoomId();
            if (cryptoRoomId != null) {
                INSTANCE.saveConversationBlackFlag(cryptoRoomId, friendInfo.getBlacklistFlag());
            }
        }

    }

    public static void deleteConversation(List<? extends Conversation> list) {
        Iterator<? extends Conversation> iterator = list.iterator();

        while (iterator.hasNext()) {
            Conversation it = iterator.next();
            // Messages are marked deleted before the conversation row is removed.
            deleteChatMessage(it.getRoomId());
            DataSupport.deleteAll(Conversation.class, "roomId=?", it.getRoomId());
        }

    }

    /**
     * Does nothing when the setting's room has no conversation row.
     */
    public static void updateConversation(RoomSettingRecords roomSettingRecords) {
        Conversation conversation = getConversation(roomSettingRecords.getRoomId());
        if (conversation != null) {
            updateConversation(conversation, roomSettingRecords);
        }

    }

    /**
     * Changes only content, leaving flags and timestamp as stored.
     */
    public static void updateConversation(String roomId, String content) {
        Conversation conversation = getConversation(roomId);
        if (conversation != null) {
            conversation.setContent(content);
            conversation.replaceSave();
        }

    }

    /**
     * Applies the same top and shield mapping as updateConversation(conversation, records) to each
     * record, skipping rooms with no row.
     */
    public static void updateConversation(List<? extends RoomSettingRecords> records) {
        Iterator<? extends RoomSettingRecords> iterator = records.iterator();

        while (iterator.hasNext()) {
            RoomSettingRecords it = iterator.next();
            Conversation conversation = getConversation(it.getRoomId());
            if (conversation != null) {
                conversation.setTopStatus(it.isTop() ? "2" : "0");
            }

            if (conversation != null) {
                conversation.setShieldFlag(it.isShield() ? "2" : "0");
            }

            if (conversation != null) {
                conversation.replaceSave();
            }
        }

    }
}
