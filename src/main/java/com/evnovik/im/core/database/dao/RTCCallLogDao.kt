/*
 * Reads and deletes group call logs and their participant rows through LitePal. The full listing
 * runs one joined query that yields a row per participant, and getMultiRTCCallLogs folds rows with
 * the same log id into a single log. The other lookups load the log first and then fetch its
 * members with a second query on multirtccalllog_id. Member filtering by friendship goes through
 * FriendInfoDao.
 */
package com.evnovik.im.core.database.dao

import android.database.Cursor
import android.util.LongSparseArray

import com.evnovik.im.core.database.CallUserLog
import com.evnovik.im.core.database.MultiRTCCallLog

import org.litepal.crud.DataSupport

object RTCCallLogDao {

    /**
     * Returns logs with calltime at or after duration, newest first. The join aliases both id
     * columns as log_id and uid, and getMultiRTCCallLog reads those aliases.
     */
    fun getAllCallLogs(duration: Long): List<MultiRTCCallLog> {
        val cursor: Cursor? = DataSupport.findBySQL(
                "SELECT *,log.id as log_id, user.id as uid FROM multirtccalllog AS log INNER JOIN calluserlog AS user WHERE log.id = user.multirtccalllog_id AND calltime >= " +
                        " " + duration + " " + " ORDER BY calltime DESC"
        )
        // The finally block closes the cursor even when mapping throws.
        try {
            return getMultiRTCCallLogs(cursor)
        } finally {
            cursor?.close()
        }
    }

    /**
     * Keeps only inbound logs whose members all have callStatus "busy". For example, statuses
     * [busy, busy] are kept and [busy, answered] are dropped. A log with no members is also kept,
     * because firstOrNull returns null on an empty list.
     */
    fun getMissedCallLogs(duration: Long): List<MultiRTCCallLog> {
        val logs = DataSupport.where("calltype=? AND calltime >=?", "in_bound", duration.toString())
                .order("calltime DESC").find(MultiRTCCallLog::class.java)
        if (logs != null && logs.size > 0) {
            val it = logs.iterator()
            while (it.hasNext()) {
                val log = it.next()
                val callUserLogs = DataSupport.where("multirtccalllog_id=?", log.id.toString()).find(CallUserLog::class.java)
                val noBusyLog = callUserLogs.firstOrNull { it.callStatus != "busy" }
                if (noBusyLog == null) {
                    log.members = callUserLogs
                } else {
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // the loop walks logs.
                    it.remove()
                }
            }
        }
        return logs
    }

    /**
     * If several logs share the session id, only the first is returned with its members; if none
     * match, it returns null.
     */
    fun findLogBySessionId(sessionId: String): MultiRTCCallLog? {
        val logs = DataSupport.where("sessionid=?", sessionId).find(MultiRTCCallLog::class.java)
        if (logs != null && logs.size > 0) {
            val log = logs[0]
            log.members = DataSupport.where("multirtccalllog_id=?", log.id.toString()).find(CallUserLog::class.java)
            return log
        } else {
            return null
        }
    }

    fun findLogById(id: Long): MultiRTCCallLog {
        val log = DataSupport.find(MultiRTCCallLog::class.java, id)
        log.members = DataSupport.where("multirtccalllog_id=?", id.toString()).find(CallUserLog::class.java)
        return log
    }

    /**
     * With exist true, it keeps members that have a friend record; with exist false, it keeps
     * those without one. A null id gives null rather than an empty list.
     */
    fun findLogMemberById(id: Long?, exist: Boolean): List<CallUserLog>? {
        if (id == null) {
            return null
        } else {
            val members = DataSupport.where("multirtccalllog_id=?", id.toString()).find(CallUserLog::class.java)
            val it = members.iterator()
            while (it.hasNext()) {
                val user = it.next()
                val friend = FriendInfoDao.getFriendInfo(user.userId.toString())
                if (exist) {
                    if (friend == null) {
                        it.remove()
                    }
                } else {
                    if (friend != null) {
                        it.remove()
                    }
                }
            }
            return members
        }
    }

    /**
     * The key is wrapped in % for a substring match on name or mobile and passed as bound
     * arguments. DISTINCT loads each log once, and each one costs two more queries in findLogById.
     */
    fun getCallLogIdFromSearch(key: String): List<MultiRTCCallLog> {
        val cursor: Cursor? = DataSupport.findBySQL(
                "select DISTINCT multirtccalllog_id from calluserlog where name like ? or mobile like ?",
                "%" + key + "%", "%" + key + "%"
        )
        val logs = mutableListOf<MultiRTCCallLog>()
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val callLogId = cursor.getLong(cursor.getColumnIndex("multirtccalllog_id"))
                    logs.add(findLogById(callLogId))
                } while (cursor.moveToNext())
            }
        } finally {
            cursor?.close()
        }
        return logs
    }

    /**
     * Maps a log id to its index in logs so rows for the same log merge. For example, rows (5,A),
     * (5,B), (7,C) give two logs, and log 5 has members [A, B]. Output order follows first
     * appearance, which is the query's calltime order.
     */
    private fun getMultiRTCCallLogs(cursor: Cursor?): List<MultiRTCCallLog> {
        val logs = mutableListOf<MultiRTCCallLog>()
        val map = LongSparseArray<Int>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val log = getMultiRTCCallLog(cursor)
                val index = map.get(log.id)
                if (index == null) {
                    logs.add(log)
                    map.put(log.id, logs.size - 1)
                } else {
                    // This works because getMultiRTCCallLog always sets members to a mutable list.
                    logs[index].members.addAll(log.members)
                }
            } while (cursor.moveToNext())
        }
        return logs
    }

    /**
     * Builds one log and its single member from the current cursor row only; the cursor is not
     * advanced here.
     */
    private fun getMultiRTCCallLog(cursor: Cursor): MultiRTCCallLog {
        val log = MultiRTCCallLog().apply {
            id = cursor.getLong(cursor.getColumnIndex("log_id"))
            sessionId = cursor.getString(cursor.getColumnIndex("sessionid"))
            duration = cursor.getLong(cursor.getColumnIndex("duration"))
            callTime = cursor.getLong(cursor.getColumnIndex("calltime"))
            timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"))
            roomId = cursor.getLong(cursor.getColumnIndex("roomid"))
            callType = cursor.getString(cursor.getColumnIndex("calltype"))
            rtcType = cursor.getString(cursor.getColumnIndex("rtctype"))
        }
        val user = CallUserLog().apply {
            id = cursor.getLong(cursor.getColumnIndex("uid"))
            userId = cursor.getLong(cursor.getColumnIndex("userid"))
            name = cursor.getString(cursor.getColumnIndex("name"))
            avatar = cursor.getString(cursor.getColumnIndex("avatar"))
            mobile = cursor.getString(cursor.getColumnIndex("mobile"))
            dialCode = cursor.getString(cursor.getColumnIndex("dialcode"))
            // Only a stored 1 means friends; any other value reads as false.
            friends = cursor.getInt(cursor.getColumnIndex("isfriends")) == 1
            callStatus = cursor.getString(cursor.getColumnIndex("callstatus"))
        }
        log.members = mutableListOf(user)
        return log
    }


    /**
     * For each id, the log and its member rows are removed by two separate delete calls.
     */
    fun deleteById(list: List<Long>) {
        list.forEach {
            DataSupport.delete(MultiRTCCallLog::class.java, it)
            DataSupport.deleteAll(CallUserLog::class.java, "multirtccalllog_id=?", it.toString())
        }
    }
}
