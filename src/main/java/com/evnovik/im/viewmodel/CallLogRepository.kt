/*
 * Loads call logs through CallLogDao on the given executor and groups them by calendar day and
 * contact. Rows come from the all-calls cursor or from the missed-calls cursor, both bounded by
 * formatOldDate(30). Rows whose other party has no FriendInfoDao entry, or whose entry has delFlag
 * "true", are skipped. The first CallLog of each group is kept as its head and collects the later
 * rows. Callback.setResult runs on the executor's thread.
 */
package com.evnovik.im.viewmodel

import android.database.Cursor

import com.evnovik.im.common.ext.formatOldDate
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.core.database.CallLog
import com.evnovik.im.core.database.dao.CallLogDao
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.model.RtcMessageStatus

import java.util.concurrent.Executor

class CallLogRepository(private val executor: Executor) {
    /**
     * Read once on first use; its id tells which side of a call belongs to the current user.
     */
    private val userInfo by lazy { AppSharePre.getPersonalInfo() }
    fun loadData(missedOnly: Boolean = false, callback: Callback) {

        executor.execute {
            val data = ArrayList<CallLog>()
            val cursor: Cursor?
            if (!missedOnly) {
                cursor = CallLogDao.getAllCallLogsCursor(formatOldDate(30))
            } else {
                cursor = CallLogDao.getMissedCallLogsCursor(formatOldDate(30), userInfo.id)
            }
            // When the cursor is null the callback still fires, with an empty list.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        val callLog = CallLogDao.getCallLog(cursor)
                        // When the user placed the call, the other party is the receiver;
                        // otherwise it is the sender.
                        if (callLog.sender == userInfo.id) {
                            if (FriendInfoDao.getFriendInfo(callLog.receiver) == null) {
                                // In a do-while loop, continue jumps to the while check, so
                                // moveToNext still runs and the row is skipped.
                                continue
                            }
                            if (FriendInfoDao.getFriendInfo(callLog.receiver)?.delFlag == "true") {
                                continue
                            }
                        } else {
                            if (FriendInfoDao.getFriendInfo(callLog.sender) == null) {
                                continue
                            }

                            if (FriendInfoDao.getFriendInfo(callLog.sender)?.delFlag == "true") {
                                continue
                            }
                        }


                        var hasSomeOne = false
                        var someOne = -1
                        if (data.size == 0) {


                            // The head counts itself and lists itself, so count always equals
                            // messageIdList size.
                            callLog.count = 1
                            callLog.messageIdList.add(callLog)

                            data.add(callLog)
                        } else {


                            // The scan does not stop at the first match, so if several groups
                            // match, the last index wins. Example: calls with A at 09:00 and 15:00
                            // on one day, then one the next day, give two groups with counts 2 and
                            // 1.
                            for (index in 0 until data.size) {
                                if (DataUtils.isTheSameDay(callLog.timestamp, data[index].timestamp)
                                    && isSamePerson(callLog,data[index])
                                ) {
                                    hasSomeOne = true
                                    someOne = index
                                }
                            }
                            if (!hasSomeOne) {

                                callLog.count = 1
                                callLog.messageIdList.add(callLog)

                                data.add(callLog)

                            } else {

                                data[someOne].count = data[someOne].count + 1
                                data[someOne].messageIdList.add(callLog)
                            }
                        }
                    } while (cursor.moveToNext())
                }

                // Closed only after every row has been read.
                cursor.close()
            }
            callback.setResult(data)


        }


    }

    /**
     * 通话记录是否是同一个人
     */
    private fun isSamePerson(nowData:CallLog,preData:CallLog):Boolean{
        // Takes the counterparty of each log, so an incoming and an outgoing call with the same
        // contact match.
        val ownerID = if (nowData.sender != userInfo.id) nowData.sender else nowData.receiver
        val ownerID2 = if (preData.sender != userInfo.id) preData.sender else preData.receiver

        if (ownerID ==  ownerID2){
            return true
        }
        return false
    }

    interface Callback {
        fun setResult(list: ArrayList<CallLog>)
    }

    //判断是否接通电话
    private fun connected(status: String): Boolean {
        // True only for the Close record type.
        return status == RtcMessageStatus.RecordType_Close.type
    }

    //判断状态是否为未接来电
    private fun missed(status: String): Boolean {
        // Both Cancel and Refuse count as missed.
        return status == RtcMessageStatus.RecordType_Cancel.type || status == RtcMessageStatus.RecordType_Refuse.type
    }
}
