/*
 * Reads and writes call-log rows through LitePal. Rows are built from a ChatMessage and stored
 * with replaceSave, or read back from a raw Cursor with getCallLog. They are queried by time, by
 * grouping or by missed status. The grouped queries walk a findBySQL cursor, map each row with
 * getCallLog and close the cursor, while the methods returning a Cursor leave closing it to the
 * caller. Deletion works by roomId or by messageId, and rtcReadStatus is counted by getReadCount
 * and set to 1 everywhere by updateReadCount.
 */
package com.evnovik.im.core.database.dao;

import android.database.Cursor;

import com.evnovik.im.core.database.CallLog;
import com.evnovik.im.core.database.ChatMessage;
import com.evnovik.im.core.model.RtcMessageStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.litepal.crud.DataSupport;

public final class CallLogDao {
    public static final CallLogDao INSTANCE = new CallLogDao();

    private CallLogDao() {
    }

    /**
     * Deletes every call log whose roomId column equals the argument; a null argument deletes
     * nothing.
     */
    public static void delete(String messageId) {
        if (messageId != null) {
            DataSupport.deleteAll(CallLog.class, "roomId=?", messageId);
        }
    }

    /**
     * Runs one delete per room id; an empty list deletes nothing and a null list throws
     * NullPointerException.
     */
    public static void deleteFromRoom(ArrayList<String> roomIds) {
        for (String it : roomIds) {
            DataSupport.deleteAll(CallLog.class, "roomId=?", it);
        }
    }

    /**
     * Returns logs whose timestamp is at or after time, newest first; time must use the same units
     * as the stored timestamp.
     */
    public static List<CallLog> getAllCallLogs(long time) {
        List<CallLog> find = DataSupport.where("timestamp >= ?", String.valueOf(time)).order("timestamp DESC").find(CallLog.class);
        return find;
    }

    /**
     * Same filter and order as getAllCallLogs, but as a raw Cursor meant for getCallLog; the
     * caller must close it.
     */
    public static Cursor getAllCallLogsCursor(long time) {
        return DataSupport.findBySQL("SELECT * FROM CallLog WHERE timestamp >= " + time + " ORDER BY timestamp DESC");
    }

    /**
     * Maps the cursor's current row without moving it, using lower-case column names.
     * getColumnIndex returns -1 for an absent column, so the query behind the cursor must contain
     * all fifteen columns read here. The extra count column of the grouped queries is not copied.
     */
    public static CallLog getCallLog(Cursor cursor) {
        CallLog callLog = new CallLog();
        callLog.setMessageId(cursor.getString(cursor.getColumnIndex("messageid")));
        callLog.setContent(cursor.getString(cursor.getColumnIndex("content")));
        callLog.setRoomId(cursor.getString(cursor.getColumnIndex("roomid")));
        callLog.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        callLog.setType(cursor.getString(cursor.getColumnIndex("type")));
        callLog.setBackId(cursor.getString(cursor.getColumnIndex("backid")));
        callLog.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));
        callLog.setDuration(cursor.getString(cursor.getColumnIndex("duration")));
        callLog.setSender(cursor.getString(cursor.getColumnIndex("sender")));
        callLog.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
        callLog.setUserName(cursor.getString(cursor.getColumnIndex("username")));
        callLog.setRtcStatus(cursor.getInt(cursor.getColumnIndex("rtcstatus")));
        callLog.setSessionType(cursor.getInt(cursor.getColumnIndex("sessiontype")));
        callLog.setDate(cursor.getString(cursor.getColumnIndex("date")));
        callLog.setRtcReadStatus(cursor.getInt(cursor.getColumnIndex("rtcreadstatus")));
        return callLog;
    }

    public static ArrayList<CallLog> getCallLogsFromIos() {
        // The inner query sorts oldest first, then rows are grouped by userId, type, date and
        // sessionType, so one row comes back per group with count holding the group size, and
        // groups are listed newest first.
        Cursor cursor = DataSupport.findBySQL("SELECT *,COUNT(userId) AS count FROM (SELECT * FROM CallLog ORDER BY timestamp ASC) GROUP BY userId,type,date,sessionType ORDER BY timestamp DESC");
        ArrayList<CallLog> list = new ArrayList();
        // moveToFirst is false for an empty result, which leaves the list empty.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                CallLog callLog = INSTANCE.getCallLog(cursor);
                list.add(callLog);
            } while (cursor.moveToNext());
        }
        // Closing after the loop releases the cursor whether or not it had rows.
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    public static ArrayList<CallLog> getMissedCallLogs() {
        // Same grouping as getCallLogsFromIos, but only rows with sessionType 3 or 6, and the
        // inner query sorts newest first.
        Cursor cursor = DataSupport.findBySQL("SELECT *, COUNT(userId) AS count FROM (SELECT * FROM CallLog WHERE sessionType = 3 OR sessionType = 6 ORDER BY timestamp DESC) GROUP BY userId, type, date, sessionType ORDER BY timestamp DESC");
        ArrayList<CallLog> list = new ArrayList();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                CallLog callLog = INSTANCE.getCallLog(cursor);
                list.add(callLog);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * Selects calls whose rtcStatus is the cancel or refuse code, from time onward, that were not
     * sent by userId; the caller closes the cursor.
     */
    public static Cursor getMissedCallLogsCursor(long time, String userId) {
        // The user id is bound as an argument rather than concatenated into the SQL.
        return DataSupport.findBySQL("SELECT * FROM CallLog WHERE (rtcStatus = " + RtcMessageStatus.RecordType_Cancel.type + " or rtcStatus = " + RtcMessageStatus.RecordType_Refuse.type + ") and timestamp >= " + time + " and sender != ? ORDER BY timestamp DESC", userId);
    }

    public static int getReadCount() {
        // Counts rows whose rtcReadStatus is 0; right after updateReadCount this returns 0.
        return DataSupport.select("messageId").where("rtcReadStatus = 0").count(CallLog.class);
    }

    /**
     * Copies the message fields into a new CallLog and stores it with replaceSave.
     */
    public static void saveCallLogFromChatMessage(ChatMessage chatMessage) {
        CallLog callLog = new CallLog();
        callLog.setMessageId(chatMessage.getMessageId());
        callLog.setContent(chatMessage.getContent());
        callLog.setRoomId(chatMessage.getRoomid());
        callLog.setTimestamp(chatMessage.getTimestamp());
        callLog.setType(chatMessage.getType());
        callLog.setBackId(chatMessage.getBackId());
        callLog.setReceiver(chatMessage.getReceiver());
        callLog.setDuration(chatMessage.getDuration());
        callLog.setSender(chatMessage.getSender());
        callLog.setUserId(chatMessage.getUserId());
        callLog.setUserName(chatMessage.getUserName());
        callLog.setDate(chatMessage.getDate());
        String rtcStatus = chatMessage.getRtcStatus();
        // rtcStatus is text on the message; a null or non-numeric value makes parseInt throw
        // NumberFormatException, and then nothing is saved.
        callLog.setRtcStatus(Integer.parseInt(rtcStatus));
        callLog.setSessionType(chatMessage.getSessionType());
        // A message whose rtcRead flag is "1" is stored with read status 0, anything else with 1.
        callLog.setRtcReadStatus(!"1".equals(chatMessage.getRtcRead()) ? 1 : 0);
        callLog.replaceSave();
    }

    public static void updateReadCount() {
        // Only rtcReadStatus is set on this blank record, so updateAll writes just that column, on
        // rows where it is not already 1.
        CallLog callLog = new CallLog();
        callLog.setRtcReadStatus(1);
        callLog.updateAll("rtcReadStatus != ?", String.valueOf(1));
    }

    /**
     * Deletes by each entry's messageId, one statement per entry.
     */
    public static void delete(ArrayList<CallLog> messageIdList) {
        Iterator<CallLog> iterator = messageIdList.iterator();

        while (iterator.hasNext()) {
            CallLog it = iterator.next();
            DataSupport.deleteAll(CallLog.class, "messageId=?", it.getMessageId());
        }

    }
}
