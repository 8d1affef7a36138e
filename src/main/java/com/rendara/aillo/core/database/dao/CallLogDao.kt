/*
 * Copies chat-message call records into the CallLog table and reads them back, either as raw
 * cursors or as CallLog lists. Save and delete calls run one query per row or id. Read calls
 * filter by a start timestamp and return the newest first. The grouped queries pass every row
 * through getCallLog, which maps cursor columns back onto a fresh CallLog. The read flag is
 * written as 0 or 1 by saveCallLogFromChatMessage, counted by getReadCount and set to 1 for every
 * row by updateReadCount.
 */
package com.rendara.aillo.core.database.dao

import android.database.Cursor

import com.rendara.aillo.core.database.CallLog
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.model.RtcMessageStatus

import org.litepal.crud.DataSupport

object CallLogDao {

    /**
     * Builds a new CallLog from every matching field of the message and stores it with
     * replaceSave.
     */
    fun saveCallLogFromChatMessage(chatMessage: ChatMessage) {
        val callLog = CallLog()
        callLog.messageId = chatMessage.messageId
        callLog.content = chatMessage.content
        callLog.roomId = chatMessage.roomid
        callLog.timestamp = chatMessage.timestamp
        callLog.type = chatMessage.type
        callLog.backId = chatMessage.backId
        callLog.receiver = chatMessage.receiver
        callLog.duration = chatMessage.duration
        callLog.sender = chatMessage.sender
        callLog.userId = chatMessage.userId
        callLog.userName = chatMessage.userName
        callLog.date = chatMessage.date
        // rtcStatus is turned into an Int here, and getCallLog reads it back as an Int.
        callLog.rtcStatus = chatMessage.rtcStatus.toInt()
        callLog.sessionType = chatMessage.sessionType
        // The flag is inverted: rtcRead "1" becomes 0, and anything else, including null, becomes
        // 1.
        callLog.rtcReadStatus = if ("1" == chatMessage.rtcRead) 0 else 1
        callLog.replaceSave()
    }

    /**
     * Returns rows with timestamp at or after day, newest first; the caller owns the cursor and
     * must close it. Because day is a Long, appending it straight into the SQL only ever adds
     * digits.
     */
    fun getAllCallLogsCursor(day: Long): Cursor? {
        val sb = StringBuilder("SELECT * FROM CallLog WHERE timestamp >= ")
        sb.append(day)
        sb.append(" ORDER BY ")
        sb.append("timestamp")
        sb.append(" DESC")
        return DataSupport.findBySQL(sb.toString())
    }

    /**
     * Counts the rows whose flag is still 0, which are the ones saved from an rtcRead of "1" and
     * not yet cleared by updateReadCount.
     */
    fun getReadCount(): Int {
        return DataSupport
            .select("messageId")
            .where("rtcReadStatus = 0")
            .count(CallLog::class.java)
    }

    /**
     * Runs one delete per id, so an empty list deletes nothing.
     */
    fun delete(messageIdList: ArrayList<String>) {
        for (messageId in messageIdList) {
            DataSupport.deleteAll(CallLog::class.java, "messageId=?", messageId)
        }
    }

    fun deleteFromRoom(roomIds: ArrayList<String>) {
        for (roomId in roomIds) {
            DataSupport.deleteAll(CallLog::class.java, "roomId=?", roomId)
        }
    }

    fun delete(roomId: String?) {
        roomId?.let {
            DataSupport.deleteAll(CallLog::class.java, "roomId=?", it)
        }
    }

    /**
     * Writes 1 into rtcReadStatus on every row not already 1, after which getReadCount returns 0.
     */
    fun updateReadCount() {
        val callLog = CallLog()
        callLog.rtcReadStatus = 1
        callLog.updateAll("rtcReadStatus != ?", 1.toString())
    }

    fun getAllCallLogs(day: Long): List<CallLog> {
        return DataSupport.where("timestamp >= ?", day.toString()).order("timestamp DESC")
            .find(CallLog::class.java)
    }

    /**
     * Keeps only rows with the Cancel or Refuse status, on or after day, whose sender differs from
     * userId, which is bound as a parameter. For example, with day = 5000 a Refuse row at 4999 is
     * dropped and one at 5000 is kept. The caller closes the cursor.
     */
    fun getMissedCallLogsCursor(day: Long, userId: String): Cursor? {
        val sb = StringBuilder("")
        sb.append("SELECT * FROM CallLog WHERE (")
        sb.append("rtcStatus = ").append(RtcMessageStatus.RecordType_Cancel.type)
        sb.append(" or rtcStatus = ").append(RtcMessageStatus.RecordType_Refuse.type)
        sb.append(") and timestamp >= ")
        sb.append(day)
        sb.append(" and sender != ?")
        sb.append(" ORDER BY ").append("timestamp")
        sb.append(" DESC")
        return DataSupport.findBySQL(sb.toString(), userId)
    }

    /**
     * Produces one entry per distinct userId, type, date and sessionType combination, with the
     * groups ordered newest first. The cursor is closed here even when it is empty.
     */
    fun getCallLogsFromIos(): ArrayList<CallLog> {
        val cursor =
            DataSupport.findBySQL(
                "SELECT *,COUNT(userId) AS count FROM (SELECT * FROM " +
                        "CallLog ORDER BY timestamp ASC) GROUP BY " +
                        "userId,type,date,sessionType ORDER BY timestamp DESC"
            )
        val callLogsList = arrayListOf<CallLog>()
        if (null != cursor && cursor.moveToFirst()) {
            do {
                val callLog = getCallLog(cursor)
                callLogsList.add(callLog)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return callLogsList
    }

    /**
     * Reads only rows with sessionType 3 or 6, grouped and ordered the same way as
     * getCallLogsFromIos.
     */
    fun getMissedCallLogs(): ArrayList<CallLog> {
        val cursor = DataSupport.findBySQL(
            "SELECT *, COUNT(userId) AS count FROM (SELECT * FROM RTCRecordList" +
                    " WHERE sessionType = 3 OR sessionType = 6 ORDER BY timestamp DESC) GROUP BY " +
                    "userId, type, date, sessionType ORDER BY timestamp DESC"
        )
        val callLogsList = arrayListOf<CallLog>()
        if (null != cursor && cursor.moveToFirst()) {
            do {
                val callLog = getCallLog(cursor)
                callLogsList.add(callLog)
            } while (cursor.moveToNext())
        }
        cursor?.close()
        return callLogsList
    }

    /**
     * Reads the columns at the cursor's current row only, so the caller must move the cursor
     * first.
     */
    fun getCallLog(cursor: Cursor): CallLog {
        return CallLog().apply {
            messageId = cursor.getString(cursor.getColumnIndex("messageid"))
            content = cursor.getString(cursor.getColumnIndex("content"))
            roomId = cursor.getString(cursor.getColumnIndex("roomid"))
            timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"))
            type = cursor.getString(cursor.getColumnIndex("type"))
            backId = cursor.getString(cursor.getColumnIndex("backid"))
            receiver = cursor.getString(cursor.getColumnIndex("receiver"))
            duration = cursor.getString(cursor.getColumnIndex("duration"))
            sender = cursor.getString(cursor.getColumnIndex("sender"))
            userId = cursor.getString(cursor.getColumnIndex("userid"))
            userName = cursor.getString(cursor.getColumnIndex("username"))
            rtcStatus = cursor.getInt(cursor.getColumnIndex("rtcstatus"))
            sessionType = cursor.getInt(cursor.getColumnIndex("sessiontype"))
            date = cursor.getString(cursor.getColumnIndex("date"))
            rtcReadStatus = cursor.getInt(cursor.getColumnIndex("rtcreadstatus"))
        }
    }
}
