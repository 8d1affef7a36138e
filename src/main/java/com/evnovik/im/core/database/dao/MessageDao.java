/*
 * Local queries and updates for chat messages, favourite records and one GroupMember lookup, all
 * built on LitePal's DataSupport with string arguments bound to "?" placeholders. Messages are
 * soft-deleted per room by setting isDelete to "1", while other paths remove rows outright, and
 * most read queries keep only rows with isDelete 0. Burn-after-reading rests on the fields ft, fd,
 * fr and expiresStart. expiresStart is stamped one second ahead of the current time, and a message
 * counts as expired once expiresStart plus fd has been reached. handleReadMessage ties these
 * together: it marks messages read, starts their timers or deletes them, and reports the results
 * through callbacks.
 */
package com.evnovik.im.core.database.dao;

import com.alibaba.fastjson.JSON;
import com.evnovik.im.core.database.ChatCollectionMessage;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.database.FavoriteRecord;
import com.evnovik.im.core.database.GroupInfo;
import com.evnovik.im.core.database.GroupMember;
import com.evnovik.im.core.model.FavoriteAddResponse;
import com.evnovik.im.core.model.MessageType;
import com.evnovik.im.core.model.RoomMessages;
import com.evnovik.im.core.utils.DeleteUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.litepal.crud.DataSupport;

public final class MessageDao {
    public static final MessageDao INSTANCE = new MessageDao();

    private MessageDao() {
    }

    /**
     * Hard-deletes every ChatMessage row of the room, unlike deleteChatMessage, which only flags
     * the rows.
     */
    public static void clearMessage(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        DataSupport.deleteAll(ChatMessage.class, "roomId=?", roomId);
    }

    public static int getExpiresMessage(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Counts live messages in the room whose ft is positive. Selecting only roomId narrows the
        // loaded columns and does not change the count.
        return DataSupport.select("roomId").where("roomId =? and isDelete = 0 and ft > 0", roomId).count(ChatMessage.class);
    }

    public static void delete(long messageId) {
        // The long id is turned into its decimal string so it can be bound to the placeholder.
        // Every row with that messageId is removed.
        DataSupport.deleteAll(ChatMessage.class, "messageId=?", String.valueOf(messageId));
    }

    public static int getMissRtcMessage(String id, String day) {
        Intrinsics.checkParameterIsNotNull(id, "id");
        Intrinsics.checkParameterIsNotNull(day, "day");
        // Counts messages whose timestamp is at or after day, whose sender is not id and whose
        // rtcRead is "1". updateRtcReadMessage resets rtcRead from 1 to 0, which drops those rows
        // from this count.
        return DataSupport.select("rtcRead").where("timestamp >= ? and sender != ? and rtcRead = ?", day, id, String.valueOf(1)).count(ChatMessage.class);
    }

    public static List<ChatMessage> getMessagesFromSearch(String roomId, ChatMessage searchMessage) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        Intrinsics.checkParameterIsNotNull(searchMessage, "searchMessage");
        Calendar instance = Calendar.getInstance();
        Intrinsics.checkExpressionValueIsNotNull(instance, "searchCal");
        instance.setTimeInMillis(searchMessage.getTimestamp());
        // Truncate to the start of the message's day (hour, minute, second)
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);
        long timeInMillis = instance.getTimeInMillis();
        // Finds every live message of the room that falls on the same local calendar day as
        // searchMessage. The upper bound adds 86400000 ms (one day) and subtracts 1, so a day
        // starting at 1000 gives the inclusive range 1000 to 86400999.
        return DataSupport.where("roomId=? and isDelete=? and (timestamp between ? and ?)", roomId, String.valueOf(0), String.valueOf(timeInMillis), String.valueOf((86400000 + timeInMillis) - 1)).find(ChatMessage.class);
    }

    public static void deleteChatMessages(ArrayList<String> roomIds) {
        Intrinsics.checkParameterIsNotNull(roomIds, "roomIds");
        // Flags each room's messages rather than deleting them, with one updateAll per roomId.
        for (String roomId : roomIds) {
            MessageDao messageDao = INSTANCE;
            messageDao.deleteChatMessage(roomId);
        }
    }

    public static void deleteChatMessage(String roomid) {
        ChatMessage chatMessage = new ChatMessage();
        // The blank ChatMessage carries only isDelete "1", and updateAll writes that value to
        // every row of the room. The rows stay in the table but drop out of the isDelete=0
        // queries.
        chatMessage.setIsDelete(String.valueOf(1));
        chatMessage.updateAll("roomId=?", roomid);
    }

    public static List<ChatMessage> getChatMessage(String roomid, int size, int index) {
        // Pages through live messages newest first: offset skips index rows and limit caps the
        // page at size rows. A message is kept when it has no timer (expiresStart 0), or when its
        // timer has started, fr is true and more than 1000 ms remain before expiresStart plus fd.
        // The current time is pasted into the SQL text rather than bound, so it is fixed when the
        // call is made. Example: expiresStart 5000, fd 3000 and now 6500 leave 1500 ms, so the
        // message is kept.
        List<ChatMessage> find = DataSupport.where("roomId=? and isDelete=? and (expiresStart = 0 or expiresStart > 0 and fr=true and (expiresStart+fd-" + System.currentTimeMillis() + ") > 1000)", roomid, String.valueOf(0)).order("timestamp desc").offset(index).limit(size).find(ChatMessage.class);
        Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport\n            …(ChatMessage::class.java)");
        return find;
    }

    public static List<ChatMessage> getMessageList(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Returns every row of the room, soft-deleted ones included, in no stated order.
        return DataSupport.where("roomId=?", roomId).find(ChatMessage.class);
    }

    public static ChatMessage getMessage(String messageId) {
        Intrinsics.checkParameterIsNotNull(messageId, "messageId");
        return DataSupport.where("messageId=?", messageId).findFirst(ChatMessage.class);
    }

    public static ChatMessage getMessageRoom(String messageId, String roomId) {
        Intrinsics.checkParameterIsNotNull(messageId, "messageId");
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        return DataSupport.where("messageId=? and roomId=?", messageId, roomId).findFirst(ChatMessage.class);
    }

    public static ChatMessage getOrMessage(String messageId, String backId) {
        Intrinsics.checkParameterIsNotNull(messageId, "messageId");
        // With a null or blank backId, the query matches on messageId alone. Otherwise a row
        // matching either id is enough, and the first one found is returned.
        return backId == null || StringsKt.isBlank((CharSequence) backId) ? DataSupport.where("messageId=?", messageId).findFirst(ChatMessage.class) : DataSupport.where("messageId=? or backId=?", messageId, backId).findFirst(ChatMessage.class);
    }

    public static ChatMessage getAndMessage(String messageId, String backId) {
        Intrinsics.checkParameterIsNotNull(messageId, "messageId");
        // Uses the same fallback as getOrMessage, but with a non-blank backId both ids must match
        // on the same row.
        return backId == null || StringsKt.isBlank((CharSequence) backId) ? DataSupport.where("messageId=?", messageId).findFirst(ChatMessage.class) : DataSupport.where("messageId=? and backId=?", messageId, backId).findFirst(ChatMessage.class);
    }

    public static ChatMessage getWidthMessage(String messageId, String backId) {
        Intrinsics.checkParameterIsNotNull(messageId, "messageId");
        Intrinsics.checkParameterIsNotNull(backId, "backId");
        // Both ids must be non-null, but backId is not checked for blankness, so it always takes
        // part in the or-match.
        return DataSupport.where("messageId=? or backId=?", messageId, backId).findFirst(ChatMessage.class);
    }

    public static ChatMessage getFirstMessage(String backId) {
        Intrinsics.checkParameterIsNotNull(backId, "backId");
        // Returns the first row carrying this backId, or null. handleReadMessage resolves each
        // incoming id through this method.
        return DataSupport.where("backId=?", backId).findFirst(ChatMessage.class);
    }

    public static boolean getFrMessage(String messageId) {
        Intrinsics.checkParameterIsNotNull(messageId, "messageId");
        // Reads only the fr column. A missing row or a null fr yields false; otherwise the stored
        // string is parsed with Boolean.parseBoolean, so only "true" in any letter case gives
        // true.
        ChatMessage chatMessage = DataSupport.select("fr").where("messageId=?", messageId).findFirst(ChatMessage.class);
        boolean fr = false;
        if (chatMessage != null) {
            String isFr = chatMessage.isFr();
            if (isFr != null) {
                fr = Boolean.parseBoolean(isFr);
            }
        }
        return fr;
    }

    public static ChatMessage getFirstMessageFromHistory(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Returns the oldest live message of the room, or null when there is none.
        return DataSupport.where("roomId=? and isDelete=?", roomId, String.valueOf(0)).order("timestamp asc").findFirst(ChatMessage.class);
    }

    public static GroupMember getGroupMember(String userId, String roomId) {
        Intrinsics.checkParameterIsNotNull(userId, "userId");
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Looks up a member by user and room with no delflag filter, returning the first match or
        // null.
        return DataSupport.where("userId=? and roomId=?", userId, roomId).findFirst(GroupMember.class);
    }

    public static ChatMessage getFirstMessageDesc(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Returns the newest live message of the room, the same row getLastMessage yields.
        return DataSupport.where("isDelete=? and roomId=?", String.valueOf(0), roomId).order("timestamp desc").findFirst(ChatMessage.class);
    }

    public static ChatMessage getLastMessage(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Newest non-deleted message in the room.
        return DataSupport.where("isDelete=? and roomId=?", String.valueOf(0), roomId).order("timestamp desc").findFirst(ChatMessage.class);
    }

    public static List<ChatMessage> getExpireStartedMessages() {
        // Returns every message whose burn timer has started, in any room and whether soft-deleted
        // or not.
        List<ChatMessage> find = DataSupport.where("expiresStart > 0").find(ChatMessage.class);
        Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"expir…(ChatMessage::class.java)");
        return find;
    }

    public static List<ChatMessage> getHistoryMessageFromChat(String roomid, long currentTime) {
        // Returns live messages at or after currentTime, newest first, with no row limit.
        return DataSupport.where("roomId=? and isDelete=? and timestamp >=?", roomid, String.valueOf(0), String.valueOf(currentTime)).order("timestamp desc").find(ChatMessage.class);
    }

    public static List<ChatMessage> getHistoryMessageFromChatLimit(String roomid, long currentTime) {
        // Returns the 20 newest live messages strictly before currentTime. Passing the oldest
        // timestamp of a loaded page therefore yields the next older page without repeating any
        // rows.
        return DataSupport.where("roomId=? and isDelete=? and timestamp <?", roomid, String.valueOf(0), String.valueOf(currentTime)).order("timestamp desc").limit(20).find(ChatMessage.class);
    }

    /**
     * Messages whose burn timer has run out (expiresStart + fd reached), deleted rows included.
     */
    public static List<ChatMessage> getExpiresMessages(String roomId) {
        // The current time is bound as a string, and the database subtracts fd row by row.
        // Example: now 10000 and fd 3000 match rows whose expiresStart lies between 1 and 7000.
        return DataSupport.where("roomId=? and expiresStart > 0 and expiresStart <= ? - fd", roomId, String.valueOf(System.currentTimeMillis())).find(ChatMessage.class);
    }

    /**
     * The newest page (20) of a group's messages, newest first.
     */
    public static List<ChatMessage> getHistoryGroupMessage(GroupInfo groupInfo) {
        return DataSupport.where("roomId=? and isDelete=?", groupInfo.getRoomId(), "0").order("timestamp desc").limit(20).find(ChatMessage.class);
    }

    /**
     * All of a group's messages after mesDeleteTime (the time its history was cleared), newest first.
     */
    public static List<ChatMessage> getHistoryGroupMessage(GroupInfo groupInfo, long mesDeleteTime) {
        return DataSupport.where("roomId=? and isDelete=? and timestamp > ?", groupInfo.getRoomId(), "0", String.valueOf(mesDeleteTime)).order("timestamp desc").find(ChatMessage.class);
    }

    /**
     * Messages from others in the room that are not yet marked read (fr), oldest first.
     */
    public static List<ChatMessage> getReadMessage(String roomId, String userId) {
        return DataSupport.where("roomId=? and sender!=? and fr=0 and isDelete=?", roomId, userId, "0").order("timestamp asc").find(ChatMessage.class);
    }

    public static List<ChatMessage> getHistoryMessage(String roomid, long startTime, long endTime) {
        // Both bounds are inclusive, as SQL between is, and results come newest first.
        return DataSupport.where("roomId=? and isDelete=? and (timestamp between ? and ?)", roomid, String.valueOf(0), String.valueOf(startTime), String.valueOf(endTime)).order("timestamp desc").find(ChatMessage.class);
    }

    public static ChatCollectionMessage getMessageCollection(String messageId) {
        Intrinsics.checkParameterIsNotNull(messageId, "messageId");
        // Returns the first ChatCollectionMessage with this messageId, or null.
        return DataSupport.where("messageId=?", messageId).findFirst(ChatCollectionMessage.class);
    }

    public static ChatCollectionMessage getMessageCollectionByBackId(String backId) {
        Intrinsics.checkParameterIsNotNull(backId, "backId");
        return DataSupport.where("backId=?", backId).findFirst(ChatCollectionMessage.class);
    }

    public static List<ChatMessage> getMessageFromHistory(String roomId) {
        Intrinsics.checkParameterIsNotNull(roomId, "roomId");
        // Only the timestamp column is loaded, so the other fields of the returned objects are not
        // filled from the table.
        List<ChatMessage> find = DataSupport.select("timestamp").where("roomId=? and isDelete=?", roomId, String.valueOf(0)).find(ChatMessage.class);
        Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.select(\"time…(ChatMessage::class.java)");
        return find;
    }

    public static List<ChatMessage> getFileAllMessage() {
        // Returns live messages of the image, file, video, audio and location types from all
        // rooms, in no stated order.
        return DataSupport.where("isDelete=? and (type = ? or type = ? or type = ? or type = ? or type = ?)", "0", "image", "file", "video", "audio", "location").find(ChatMessage.class);
    }

    public static List<ChatMessage> getRtcAllMessage(String day) {
        Intrinsics.checkParameterIsNotNull(day, "day");
        // Returns call records of either rtc type at or after day whose isDelete and rtcDelFlag
        // are both 0. day is compared with timestamp as a bound string.
        return DataSupport.where("isDelete = 0 and rtcDelFlag = 0 and (type = ? or type = ?) and timestamp >= ?", "rtc_video", "rtc_audio", day).find(ChatMessage.class);
    }

    public static List<ChatMessage> getMessageListForUnDownload() {
        // Returns live messages whose downloadState is "3" and whose isCryptoMessage is not "1",
        // across all rooms.
        List<ChatMessage> find = DataSupport.where("downloadState=? and isCryptoMessage != ? and isDelete=?", "3", "1", "0").find(ChatMessage.class);
        Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"downl…(ChatMessage::class.java)");
        return find;
    }

    public static void updateExpiresStart(String roomid, String sender) {
        ChatMessage chatMessage = new ChatMessage();
        // Stamps expiresStart one second ahead of now on every matching row at once. A row matches
        // when it is in the room, comes from someone other than sender, has ft 1 and an unstarted
        // timer, and is a text, location, card or file message. Because the ChatMessage is blank,
        // updateAll writes only expiresStart.
        chatMessage.setExpiresStart(System.currentTimeMillis() + 1000);
        chatMessage.updateAll("roomId=? and sender!=? and ft = 1 and expiresStart=0 and (type = ? or type = ? or type = ? or type = ?)", roomid, sender, MessageType.TEXT.type, MessageType.LOCATION.type, MessageType.CARD.type, MessageType.FILE.type);
    }

    public static void updateExpiresStart(ChatMessage message) {
        Intrinsics.checkParameterIsNotNull(message, "message");
        // Starts the timer once: fd must be positive and expiresStart still 0, and only the four
        // types accepted by expiresStart(String) qualify. Any other message is left untouched and
        // is not saved.
        if (message.getFd() > 0 && message.getExpiresStart() == 0) {
            String type = message.getType();
            if (Intrinsics.areEqual((Object) type, (Object) MessageType.TEXT.type) || Intrinsics.areEqual((Object) type, (Object) MessageType.LOCATION.type) || Intrinsics.areEqual((Object) type, (Object) MessageType.CARD.type) || Intrinsics.areEqual((Object) type, (Object) MessageType.FILE.type)) {
                message.setExpiresStart(System.currentTimeMillis() + 1000);
                message.replaceSave();
            }
        }
    }

    public static void updateRtcReadMessage() {
        ChatMessage chatMessage = new ChatMessage();
        // Turns every rtcRead "1" into "0" across all rooms, which brings getMissRtcMessage's
        // count to zero.
        chatMessage.setRtcRead("0");
        chatMessage.updateAll("rtcRead=?", String.valueOf(1));
    }

    public static List<FavoriteRecord> filterFavorite(String type, String newText) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        Intrinsics.checkParameterIsNotNull(newText, "newText");
        // Wrapping newText in % lets LIKE match it anywhere in a column. A % or _ inside newText
        // still acts as a wildcard.
        String pattern = "%" + newText + "%";
        // Each known type searches its own set of columns, and image and video are searched
        // together. Any other type searches all five text columns across every type. Results come
        // newest favourite first.
        if (Intrinsics.areEqual((Object) type, (Object) MessageType.TEXT.type)) {
            return DataSupport.where("type = ? and (userName like ? or content like ? or groupName like ?)", MessageType.TEXT.type, pattern, pattern, pattern).order("favoriteTimestamp desc").find(FavoriteRecord.class);
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.AUDIO.type)) {
            return DataSupport.where("type = ? and (userName like ? or groupName like ?)", MessageType.AUDIO.type, pattern, pattern).order("favoriteTimestamp desc").find(FavoriteRecord.class);
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.FILE.type)) {
            return DataSupport.where("type = ? and (userName like ? or groupName like ? or fileName like ?)", MessageType.FILE.type, pattern, pattern, pattern).order("favoriteTimestamp desc").find(FavoriteRecord.class);
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.VIDEO.type) || Intrinsics.areEqual((Object) type, (Object) MessageType.IMAGE.type)) {
            return DataSupport.where("(type = ? or type = ?) and (userName like ? or groupName like ?)", MessageType.IMAGE.type, MessageType.VIDEO.type, pattern, pattern).order("favoriteTimestamp desc").find(FavoriteRecord.class);
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.LOCATION.type)) {
            return DataSupport.where("type = ? and (userName like ? or groupName like ? or locationInfo like ?)", MessageType.LOCATION.type, pattern, pattern, pattern).order("favoriteTimestamp desc").find(FavoriteRecord.class);
        } else {
            return DataSupport.where("userName like ? or content like ? or groupName like ? or locationInfo like ? or fileName like ?", pattern, pattern, pattern, pattern, pattern).order("favoriteTimestamp desc").find(FavoriteRecord.class);
        }
    }

    public static List<FavoriteRecord> replaceFavorites(ArrayList<FavoriteRecord> t, List<? extends FavoriteRecord> list) {
        Intrinsics.checkParameterIsNotNull(t, "t");
        Intrinsics.checkParameterIsNotNull(list, "list");
        int size = t.size();
        for (int i = 0; i < size; i++) {
            FavoriteRecord favoriteRecord = t.get(i);
            Intrinsics.checkExpressionValueIsNotNull(favoriteRecord, "t[i]");
            // indexOf uses FavoriteRecord's equals. When list holds an equal record, that record
            // replaces t[i] in place. Every entry of t, replaced or not, is then saved, and t
            // itself is returned.
            int indexOf = list.indexOf(favoriteRecord);
            if (indexOf != -1) {
                favoriteRecord = list.get(indexOf);
                t.set(i, favoriteRecord);
            }
            favoriteRecord.replaceSave();
        }
        return t;
    }

    public static void removeFavorite(long id) {
        // Hard-deletes by favoriteId. Nothing happens when no row matches.
        DataSupport.deleteAll(FavoriteRecord.class, "favoriteId = ?", String.valueOf(id));
    }

    public static List<FavoriteRecord> getFavoriteTypes(String type) {
        List<FavoriteRecord> find;
        // Uses the same type grouping as filterFavorite without the text match. A null or unknown
        // type returns all favourites, newest first.
        if (Intrinsics.areEqual((Object) type, (Object) MessageType.TEXT.type)) {
            find = DataSupport.where("type = ?", MessageType.TEXT.type).order("favoriteTimestamp desc").find(FavoriteRecord.class);
            Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"type …voriteRecord::class.java)");
            return find;
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.AUDIO.type)) {
            find = DataSupport.where("type = ?", MessageType.AUDIO.type).order("favoriteTimestamp desc").find(FavoriteRecord.class);
            Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"type …voriteRecord::class.java)");
            return find;
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.FILE.type)) {
            find = DataSupport.where("type = ?", MessageType.FILE.type).order("favoriteTimestamp desc").find(FavoriteRecord.class);
            Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"type …voriteRecord::class.java)");
            return find;
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.VIDEO.type) || Intrinsics.areEqual((Object) type, (Object) MessageType.IMAGE.type)) {
            find = DataSupport.where("type = ? or type = ?", MessageType.IMAGE.type, MessageType.VIDEO.type).order("favoriteTimestamp desc").find(FavoriteRecord.class);
            Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"type …voriteRecord::class.java)");
            return find;
        } else if (Intrinsics.areEqual((Object) type, (Object) MessageType.LOCATION.type)) {
            find = DataSupport.where("type = ?", MessageType.LOCATION.type).order("favoriteTimestamp desc").find(FavoriteRecord.class);
            Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.where(\"type …voriteRecord::class.java)");
            return find;
        } else {
            find = DataSupport.order("favoriteTimestamp desc").find(FavoriteRecord.class);
            Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.order(\"favor…voriteRecord::class.java)");
            return find;
        }
    }

    public static List<FavoriteRecord> getFavorites() {
        List<FavoriteRecord> find = DataSupport.order("favoriteTimestamp desc").find(FavoriteRecord.class);
        Intrinsics.checkExpressionValueIsNotNull(find, "DataSupport.order(\"favor…voriteRecord::class.java)");
        return find;
    }

    public static void updateFavoriteTime(FavoriteAddResponse into) {
        Iterator<Long> it;
        if (into != null) {
            List<Long> ids = into.getIds();
            // A null response, a null id list or a null iterator is skipped silently.
            if (!(ids == null || (it = ids.iterator()) == null)) {
                while (it.hasNext()) {
                    long longValue = it.next().longValue();
                    // Each id is stamped with the current time at its own turn, so later ids may
                    // get slightly later timestamps. Ids with no stored record are skipped.
                    FavoriteRecord favorite = INSTANCE.getFavorite(longValue);
                    if (favorite != null) {
                        favorite.setFavoriteTimestamp(System.currentTimeMillis());
                        favorite.replaceSave();
                    }
                }
            }
        }
    }

    public static FavoriteRecord getFavorite(long id) {
        return DataSupport.where("favoriteId = ?", String.valueOf(id)).findFirst(FavoriteRecord.class);
    }

    public static FavoriteRecord getFavorite(String messageID) {
        // Matches on messageId and returns the first record, or null.
        return DataSupport.where("messageId=?", messageID).findFirst(FavoriteRecord.class);
    }

    public static int getFavoriteCount() {
        return DataSupport.count(FavoriteRecord.class);
    }

    /**
     * content is a JSON array of backId strings, and null content does nothing. delete runs at
     * most once, with the room of the last deleted message. callback then receives all found
     * messages under the room of the first one, even if the ids span several rooms. If no id is
     * found locally, neither function is called.
     */
    public static void handleReadMessage(String content, Function1<? super RoomMessages, Unit> callback, Function1<? super String, Unit> delete) {
        Intrinsics.checkParameterIsNotNull(callback, "callback");
        Intrinsics.checkParameterIsNotNull(delete, "delete");
        if (content != null) {
            Iterable parseArray = JSON.parseArray(content, String.class);
            ArrayList arrayList = new ArrayList();
            Intrinsics.checkExpressionValueIsNotNull(parseArray, "list");
            // Last message that was burned after reading and deleted
            ChatMessage chatMessage = null;
            for (Object next : parseArray) {
                String backId = (String) next;
                MessageDao messageDao = INSTANCE;
                Intrinsics.checkExpressionValueIsNotNull(backId, "backId");
                ChatMessage firstMessage = messageDao.getFirstMessage(backId);
                if (firstMessage != null) {
                    firstMessage.setFr(true);
                    // Every found message is marked fr. Those with ft 2 are deleted at once
                    // instead of saved, but still go to the callback; a timed one starts its count.
                    if (firstMessage.getFt() != 2) {
                        // updateExpiresStart may already save the message; the replaceSave that
                        // follows also stores fr=true when no timer was started.
                        updateExpiresStart(firstMessage);
                        firstMessage.replaceSave();
                    } else {
                        DeleteUtils.deleteMessage(firstMessage);
                        chatMessage = firstMessage;
                    }
                    arrayList.add(firstMessage);
                }
            }
            if (chatMessage != null) {
                String roomid = chatMessage.getRoomid();
                if (roomid == null) {
                    // A null room id is passed on as an empty string, so delete always receives a
                    // non-null value.
                    roomid = "";
                }
                delete.invoke(roomid);
            }
            if (arrayList.size() > 0) {
                Object first = arrayList.get(0);
                Intrinsics.checkExpressionValueIsNotNull(first, "messages[0]");
                String firstRoomId = ((ChatMessage) first).getRoomid();
                Intrinsics.checkExpressionValueIsNotNull(firstRoomId, "messages[0].roomid");
                callback.invoke(new RoomMessages(firstRoomId, arrayList));
            }
        }
    }

    public static boolean expiresStart(String type) {
        Intrinsics.checkParameterIsNotNull(type, "type");
        // Returns true for text, location, card and file, the same types whose timer both
        // updateExpiresStart methods start.
        return Intrinsics.areEqual((Object) type, (Object) MessageType.TEXT.type) || Intrinsics.areEqual((Object) type, (Object) MessageType.LOCATION.type) || Intrinsics.areEqual((Object) type, (Object) MessageType.CARD.type) || Intrinsics.areEqual((Object) type, (Object) MessageType.FILE.type);
    }
}
