/*
 * Keeps a stored log of one multi-party call, keyed by room id and call time. It reuses a stored
 * log when one exists for that pair and otherwise builds and saves a new one from the room
 * parameters. Callers then mark the start, refresh member statuses as the call goes on, and mark
 * the end. startCall must run before endCall for a duration to be written, because endCall
 * measures from the timestamp that startCall sets.
 */
package com.evnovik.im.core.database.dao

import android.util.LongSparseArray
import com.evnovik.im.core.database.CallUserLog
import com.evnovik.im.core.database.MultiRTCCallLog
import com.rendara.lib_rtc.notice.RoomParam
import com.rendara.lib_rtc.rtcws.model.User

class RTCCallLog(
    val param: RoomParam,
    selfUserId: Long
) {
    private var log: MultiRTCCallLog

    init {
        // Built the same way as sessionId in roomParamToLog, so a second instance for the same
        // room and call time finds the log the first one saved instead of creating another.
        val sid = "${param.roomId}-${param.callTime}"
        log = RTCCallLogDao.findLogBySessionId(sid) ?: roomParamToLog(param, selfUserId).apply {
            save()
            // Members are saved one by one after the log itself; a log found by the lookup is used
            // as stored and not saved again here.
            members.forEach { it.save() }
        }
    }

    fun startCall() {
        log.timestamp = System.currentTimeMillis()
        log.update(log.id)
    }

    fun updateMembers(members: List<User>?, status: String) {
        // Maps each userId to its index in log.members so each incoming user can be matched
        // without scanning the list.
        val userMap = LongSparseArray<Int>()
        log.members.forEachIndexed { index, member ->
            userMap.put(member.userId, index)
        }
        members?.forEach { user ->
            with(userMap[user.userId]) {
                if (this == null) {
                    log.members.add(CallUserLog().apply {
                        userId = user.userId
                        name = user.name
                        avatar = user.avatar
                        mobile = user.mobile
                        dialCode = user.dialCode
                        friends = FriendInfoDao.getFriendInfo(userId.toString()) != null
                        callStatus = status
                    })
                    // Recording the new index means a user listed twice in the incoming list
                    // updates the entry just added instead of appending a second one.
                    userMap.put(user.userId, log.members.size - 1)
                } else {
                    // An existing member only gets its avatar and status refreshed; name, mobile,
                    // dial code and friend flag keep their first recorded values.
                    log.members[this].apply {
                        avatar = user.avatar
                        callStatus = status
                    }
                }
            }
        }
        // With a null list nothing changes, but the log and every member are still saved.
        log.save()
        log.members.forEach {
            it.save()
        }
    }

    fun editCallStatus(userId: Long, status: String) {
        // Only the first member with that userId is changed; if none matches, nothing happens.
        log.members.firstOrNull { it.userId == userId }?.apply {
            callStatus = status
            update(id)
        }
    }

    fun editAllCallStatus(status: String) {
        log.members.forEach {
            it.callStatus = status
            it.update(it.id)
        }
    }

    fun endCall() {
        // Zero means startCall never set a time, so no duration is written. For example, startCall
        // at 1000 and endCall at 61000 store 60000.
        if (log.timestamp > 0) {
            log.duration = System.currentTimeMillis() - log.timestamp
            log.update(log.id)
        }
    }

    companion object {
        fun roomParamToLog(param: RoomParam, selfUserId: Long): MultiRTCCallLog {
            val log = MultiRTCCallLog()
            log.roomId = param.roomId
            log.callTime = param.callTime
            log.sessionId = "${log.roomId}-${log.callTime}"
            log.rtcType = param.mediaType
            // The local user is left out of the members, and every other participant starts as
            // busy until a later status update.
            val members = param.callList.filter { it.userId != selfUserId }
                .map {
                    CallUserLog().apply {
                        userId = it.userId
                        name = it.name
                        avatar = it.avatar
                        mobile = it.mobile
                        dialCode = it.dialCode
                        friends = FriendInfoDao.getFriendInfo(userId.toString()) != null
                        callStatus = CALL_STATUS_BUSY
                    }
                }
            log.members = members.toMutableList()
            log.duration = 0L
            // Outbound when the local user is the sender of the room parameters, inbound
            // otherwise.
            log.callType = if (param.sender.userId == selfUserId) CALL_TYPE_OUTBOUND else CALL_TYPE_INBOUND
            return log
        }

        const val CALL_TYPE_INBOUND = "in_bound"
        const val CALL_TYPE_OUTBOUND = "out_bound"

        const val CALL_STATUS_REFUSE = "refuse"
        const val CALL_STATUS_BUSY = "busy"
        const val CALL_STATUS_ON = "on"
    }
}
