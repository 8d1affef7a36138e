/*
 * Queries and edits TmpConversation rows keyed by roomId through LitePal's DataSupport, and clears
 * message and Conversation data for given rooms. Each list getter filters on the string columns
 * hidden and isEncrypted, or on the unread counters, and orders by timestamp descending.
 * getConversations switches to the ordinary-only list when CryptoSettingDao reports hidden. The
 * single-row edits first fetch the row with getConversation and do nothing when no row matches.
 * updateConversationBlack maps a friend's blacklist flag onto the hidden column of both its plain
 * and its crypto room.
 */
package com.evnovik.im.core.database.dao;

import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.Conversation;
import com.evnovik.im.core.database.FriendInfo;
import com.evnovik.im.core.database.TmpConversation;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.litepal.crud.DataSupport;

public final class TmpConversationDao {
    public static final TmpConversationDao INSTANCE = new TmpConversationDao();

    private TmpConversationDao() {
    }

    private static void deleteChatMessage(String roomId) {
        // Messages are marked rather than removed: an object with only isDelete set to "1" is
        // applied to every ChatMessage of the room.
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setIsDelete(String.valueOf(1));
        chatMessage.updateAll("roomId=?", roomId);
    }

    private static void saveConversationBlackFlag(String roomId, String flag) {
        TmpConversation conversation = getConversation(roomId);
        if (conversation != null) {
            // Only the exact string "true" gives hidden "1"; any other value, including "True" or
            // "false", gives "0".
            conversation.setHidden(Intrinsics.areEqual((Object) flag, (Object) "true") ? "1" : "0");
            conversation.replaceSave();
        }
    }

    public static void deleteConversation(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        TmpConversation conversation = getConversation(roomId);
        if (conversation != null) {
            conversation.delete();
        }
    }

    public static void deleteConversationFromRoom(List<String> list) {
        Intrinsics.checkParameterIsNotNull(list, "list");
        // One delete per roomId; an empty list deletes nothing and a repeated id simply matches no
        // rows the second time.
        for (String roomId : list) {
            DataSupport.deleteAll(TmpConversation.class, "roomId=?", roomId);
        }
    }

    public static TmpConversation getConversation(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // findFirst yields null when no row has this roomId; every caller in this class checks for
        // that.
        return DataSupport.where("roomId=?", roomId).findFirst(TmpConversation.class);
    }

    public static List<TmpConversation> getConversations() {
        // With hidden on, encrypted and hidden conversations are left out of the main list.
        if (CryptoSettingDao.INSTANCE.isHidden()) {
            return getConversationsToOrdinary();
        }
        // Otherwise every row is returned, hidden and encrypted ones included, newest first.
        List<TmpConversation> find = DataSupport.order("timestamp desc").find(TmpConversation.class);
        Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.order(\"times\u2026Conversation::class.java)");
        return find;
    }

    public static List<TmpConversation> getConversationsFromForward() {
        // Keeps rows that are neither encrypted nor hidden; String.valueOf(0) is the same "0" used
        // as a literal elsewhere.
        List<TmpConversation> find = DataSupport.where("isEncrypted = ? and hidden = ?", "0", String.valueOf(0)).order("timestamp desc").find(TmpConversation.class);
        Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"isEnc\u2026Conversation::class.java)");
        return find;
    }

    public static List<TmpConversation> getConversationsToEncrypted() {
        // Encrypted rows that are not hidden, newest first.
        List<TmpConversation> find = DataSupport.where("hidden=? and isEncrypted = ?", String.valueOf(0), "1").order("timestamp desc").find(TmpConversation.class);
        Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"hidde\u2026Conversation::class.java)");
        return find;
    }

    public static List<TmpConversation> getConversationsToOrdinary() {
        List<TmpConversation> find = DataSupport.where("hidden=? and isEncrypted = ?", String.valueOf(0), "0").order("timestamp desc").find(TmpConversation.class);
        Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"hidde\u2026Conversation::class.java)");
        return find;
    }

    public static List<TmpConversation> getUnReadConversation() {
        // A row counts as unread if either counter is nonzero, e.g. msgNum "0" with onlineMessage
        // "3" still matches.
        List<TmpConversation> find = DataSupport.where("msgNum !=? or onlineMessage != ?", "0", "0").order("timestamp desc").find(TmpConversation.class);
        Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"msgNu\u2026Conversation::class.java)");
        return find;
    }

    public static void updateConversation(String roomId, String content) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        Intrinsics.checkParameterIsNotNull(content, "content");
        TmpConversation conversation = getConversation(roomId);
        if (conversation != null) {
            conversation.setContent(content);
            conversation.replaceSave();
        }
    }

    public static void updateConversationBlack(FriendInfo friendInfo) {
        String roomId;
        String cryptoRoomId;
        // Skipped when friendInfo or its roomId is null; a null blacklistFlag fails the not-null
        // check and throws.
        if (!(friendInfo == null || (roomId = friendInfo.getRoomId()) == null)) {
            TmpConversationDao tmpConversationDao = INSTANCE;
            String blacklistFlag = friendInfo.getBlacklistFlag();
            Intrinsics.checkExpressionValueIsNotNull(blacklistFlag, "friendInfo.blacklistFlag");
            tmpConversationDao.saveConversationBlackFlag(roomId, blacklistFlag);
        }
        // The crypto room takes the same blacklist flag as the plain room, so both conversations
        // are hidden or shown together.
        if (!(friendInfo == null || (cryptoRoomId = friendInfo.getCryptoRoomId()) == null)) {
            TmpConversationDao cryptoConversationDao = INSTANCE;
            String cryptoBlacklistFlag = friendInfo.getBlacklistFlag();
            Intrinsics.checkExpressionValueIsNotNull(cryptoBlacklistFlag, "friendInfo.blacklistFlag");
            cryptoConversationDao.saveConversationBlackFlag(cryptoRoomId, cryptoBlacklistFlag);
        }
    }

    public static void deleteConversation(List<? extends TmpConversation> list) {
        Intrinsics.checkParameterIsNotNull(list, "list");
        for (TmpConversation tmpConversation : list) {
            // For each entry, marks the room's messages deleted, then removes the matching rows
            // from the Conversation table; the TmpConversation rows themselves stay.
            INSTANCE.deleteChatMessage(tmpConversation.getRoomId());
            DataSupport.deleteAll(Conversation.class, "roomId=?", tmpConversation.getRoomId());
        }
    }
}
