/*
 * Turns the end state of a voice or video call into a call-record chat message, and answers two
 * duplicate checks for call messages. saveRtcMessage takes the message type, id and display name
 * from the RtcModel, then lets the STATUS decide sender, receiver, text, rtcStatus and whether to
 * notify. It then saves the message, derives its session type through getSessionType, stores a
 * call log, posts an update event and hands the message to the notifier, in that order. Along the
 * way it tags the matching VideoMessageDao row with tagType "1", which is what isPass looks for;
 * isContinue checks for ChatMessage rows that are not deleted.
 */
package com.evnovik.im.utils

import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.VideoMessageDao
import com.evnovik.im.core.database.dao.CallLogDao
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.RtcMessageStatus
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.core.model.SessionType
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.fragment.VideoControlFragment
import com.evnovik.im.helper.MessageHelper
import com.evnovik.im.kxt.toDate
import org.greenrobot.eventbus.EventBus
import org.litepal.crud.DataSupport
import java.util.UUID

object RtcDaoHelper {

    /**
     * Precondition: rtcModel must be non-null and its receivers list must have at least one entry,
     * or the !! reads below throw. A null rtcModel still passes the lookups before those reads.
     */
    fun saveRtcMessage(rtcModel: RtcModel?, status: VideoControlFragment.STATUS) {
        val chatMessage = ChatMessage()
        // The type is rtc_video only when isVideo is true; false or null both give rtc_audio.
        chatMessage.type = if (rtcModel?.isVideo == true) "rtc_video" else "rtc_audio"
        val uuid = UUID.randomUUID().toString()
        // A call that came in as a message reuses that messageId, so saveOrUpdate replaces that
        // same row. Tagging its VideoMessageDao row "1" makes isPass report it as handled. Without
        // a messageId, one fresh UUID serves as both messageId and backId.
        if (rtcModel?.messageId != null) {
            val findFirst = DataSupport.where("messageId=?", rtcModel.messageId?.toString()).findFirst(VideoMessageDao::class.java)
            findFirst?.tagType = "1"
            findFirst?.save()
            chatMessage.messageId = rtcModel.messageId?.toString() ?: UUID.randomUUID().toString()
        } else {
            chatMessage.messageId = uuid
        }
        chatMessage.backId = uuid
        // The display name is looked up in order: first a friend whose cryptoRoomId equals the
        // roomId (this also marks the message as crypto), then the cached friend map, then the
        // friend table. If none match, userName stays unset.
        val isOpenCrypto = DataSupport.where("cryptoRoomId=?", rtcModel?.roomId).findFirst(FriendInfo::class.java)
        if (isOpenCrypto != null) {
            chatMessage.userName = isOpenCrypto.showname
            chatMessage.isCryptoMessage = 1
        } else {
            val info = DataHelper.getFriendMap()?.get(rtcModel?.roomId ?: "")
            if (info != null) {
                chatMessage.userName = info.showname
            } else {
                val friend = FriendInfoDao.getFriendInfo(rtcModel?.roomId ?: "")
                if (friend != null) {
                    chatMessage.userName = friend.showname
                }
            }
        }
        // Without personal info the method returns and saves no message, but the VideoMessageDao
        // tag above has already been written.
        val personalInfo = AppSharePre.getPersonalInfo() ?: return
        // receiver and userId both start as the first receiver; some status branches below
        // overwrite receiver.
        chatMessage.receiver = rtcModel!!.receivers!![0]
        chatMessage.roomid = rtcModel.roomId
        // A null second leaves duration null.
        chatMessage.duration = rtcModel.second?.toString()
        chatMessage.timestamp = System.currentTimeMillis()
        chatMessage.userId = rtcModel.receivers!![0]
        // Only CALLING turns notification off outright, and B_HANG_UP makes it depend on whether a
        // chat screen exists; every other status notifies.
        var isNotify = true

        when (status) {
            VideoControlFragment.STATUS.CALLING -> {
                isNotify = false
                if (rtcModel.callType == "caller") {
                    chatMessage.sender = personalInfo.id
                } else {
                    // On the callee side the peer is recorded as sender and the current user as
                    // receiver.
                    setReceiverId(chatMessage, rtcModel, personalInfo)
                }
                // A zero-length call is shown as one second: time "00:00" gives the chat_time
                // text, a tab, then "00:01", while "01:23" is kept as is.
                chatMessage.content = MyApplication.getInstance().getString(R.string.chat_time) + '\t' + if (rtcModel.time == "00:00") "00:01" else rtcModel.time
                chatMessage.rtcStatus = RtcMessageStatus.RecordType_Close.type
            }
            VideoControlFragment.STATUS.HANG_UP -> {
                chatMessage.sender = personalInfo.id
                chatMessage.content = MyApplication.getInstance().getString(R.string.cancelled)
                chatMessage.rtcStatus = RtcMessageStatus.RecordType_Cancel.type
            }
            VideoControlFragment.STATUS.B_HANG_UP -> {
                try {
                    // If reading the first receiver throws, the current user becomes sender, and
                    // neither receiver nor rtcRead is set by this branch.
                    chatMessage.sender = rtcModel.receivers!![0]
                    chatMessage.receiver = personalInfo.id
                    chatMessage.rtcRead = "1"
                } catch (e: Exception) {
                    chatMessage.sender = personalInfo.id
                }
                // 聊天页面已打开时不再通知
                isNotify = !MyApplication.existChatActivity()

                chatMessage.content = MyApplication.getInstance().getString(R.string.other_cancelled)
                chatMessage.rtcStatus = RtcMessageStatus.RecordType_Cancel.type

            }
            VideoControlFragment.STATUS.REFUSED -> {
                // REFUSED and B_REFUSED both use RecordType_Refuse but swap direction. Here the
                // peer is sender, so getSessionType gives MISSED; in B_REFUSED the user is sender
                // and gets OUT.
                chatMessage.sender = rtcModel.receivers!![0]
                chatMessage.receiver = personalInfo.id
                chatMessage.content = MyApplication.getInstance().getString(R.string.refused_a)
                chatMessage.rtcStatus = RtcMessageStatus.RecordType_Refuse.type
            }

            VideoControlFragment.STATUS.CALLING_START -> {
                if (rtcModel.callType == "caller") {
                    chatMessage.sender = personalInfo.id
                } else {
                    setReceiverId(chatMessage, rtcModel, personalInfo)
                }
                chatMessage.content = MyApplication.getInstance().getString(R.string.call_failed)
                chatMessage.rtcStatus = RtcMessageStatus.RecordType_DialingError.type
            }
            VideoControlFragment.STATUS.B_NO_ANSWER -> {
                if (rtcModel?.callType == "caller") {
                    chatMessage.sender = personalInfo.id
                } else {
                    setReceiverId(chatMessage, rtcModel, personalInfo)
                }
                chatMessage.content = MyApplication.getInstance().getString(R.string.call_wasn_answered)
                chatMessage.rtcStatus = RtcMessageStatus.RecordType_Timeout.type
            }
            VideoControlFragment.STATUS.B_REFUSED -> {
                chatMessage.sender = personalInfo.id
                chatMessage.receiver = rtcModel.receivers!![0]
                chatMessage.content = MyApplication.getInstance().getString(R.string.other_refused)
                chatMessage.rtcStatus = RtcMessageStatus.RecordType_Refuse.type
            }
            // BLACK and DELETE differ only in rtcStatus: both set sendState to 2 and use the
            // connect_fail text.
            VideoControlFragment.STATUS.BLACK -> {
                chatMessage.sender = personalInfo.id
                chatMessage.receiver = rtcModel.receivers!![0]
                chatMessage.sendState = 2
                chatMessage.content = MyApplication.getInstance().getString(R.string.connect_fail)
                chatMessage.rtcStatus = RtcMessageStatus.RecordType_Black.type
            }
            VideoControlFragment.STATUS.DELETE -> {
                chatMessage.sender = personalInfo.id
                chatMessage.receiver = rtcModel.receivers!![0]
                chatMessage.sendState = 2
                chatMessage.content = MyApplication.getInstance().getString(R.string.connect_fail)
                chatMessage.rtcStatus = RtcMessageStatus.RecordType_Delete.type
            }
            VideoControlFragment.STATUS.OTHER -> {
                // On the callee side the peer becomes sender and rtcStatus is ConnectingError. The
                // caller branch and the catch path leave rtcStatus unset.
                if (rtcModel?.callType != "caller") {
                    try {
                        chatMessage.sender = rtcModel.receivers!![0]
                        chatMessage.receiver = personalInfo.id
                        chatMessage.rtcStatus = RtcMessageStatus.RecordType_ConnectingError.type
                    } catch (e: Exception) {
                        chatMessage.sender = personalInfo.id
                    }
                } else {
                    chatMessage.sender = personalInfo.id
                }
                chatMessage.content = MyApplication.getInstance().getString(R.string.connect_fail)
            }
            else -> {}
        }
        // saveOrUpdate matches on messageId, so a second call with the same messageId updates that
        // row instead of adding a new one.
        chatMessage.saveOrUpdate("messageId=?", chatMessage.messageId)
        // The date and session type are filled in after the save, on the in-memory message that
        // then goes to the call log, the event and the notifier.
        chatMessage.setSessionType(getSessionType(rtcModel?.isVideo == true, chatMessage))
        CallLogDao.saveCallLogFromChatMessage(chatMessage)
        EventBus.getDefault().post(MessageEvent("chatActivity", "updateMessage", chatMessage))

        MessageHelper.receiveNewsMessage(chatMessage, isNotify)
    }


    /**
     * If rtcModel or receivers is null, or receivers is empty, the exception is caught and the
     * current user becomes sender instead of the peer.
     */
    private fun setReceiverId(message: ChatMessage, rtcModel: RtcModel?, personalInfo: UserInfo) {
        try {
            message.sender = rtcModel!!.receivers!![0]
            message.receiver = personalInfo.id
        } catch (e: Exception) {
            message.sender = personalInfo.id
        }

    }

    /**
     * Also sets chatMessage.date from timestamp. If sender is the current user the result is OUT.
     * Otherwise a Refuse status gives MISSED and anything else gives IN. For example, video with
     * sender not the current user and Refuse gives CALL_VIDEO_MISSED.
     */
    fun getSessionType(isVideo: Boolean, chatMessage: ChatMessage): Int {
        val sender = chatMessage.sender
        // With no personal info, userId is null, so a message counts as OUT only when its sender
        // is null too.
        val userId = AppSharePre.getPersonalInfo()?.id
        val rtcType = chatMessage.rtcStatus
        val date = chatMessage.timestamp
        chatMessage.date = date.toDate()
        return if (isVideo) {
            if (sender == userId) {
                SessionType.CALL_VIDEO_OUT.value
            } else {
                if (rtcType == RtcMessageStatus.RecordType_Refuse.type) {
                    SessionType.CALL_VIDEO_MISSED.value
                } else {
                    SessionType.CALL_VIDEO_IN.value
                }
            }
        } else {
            if (sender == userId) {
                SessionType.CALL_VOICE_OUT.value
            } else {
                if (rtcType == RtcMessageStatus.RecordType_Refuse.type) {
                    SessionType.CALL_VOICE_MISSED.value
                } else {
                    SessionType.CALL_VOICE_IN.value
                }
            }
        }
    }

    /**
     * This is the same video/voice choice that getSessionType makes inline for OUT; inType and
     * missedType below do the same for IN and MISSED.
     */
    private fun outType(isVideo: Boolean): Int {
        return if (isVideo) {
            SessionType.CALL_VIDEO_OUT.value
        } else {
            SessionType.CALL_VOICE_OUT.value
        }
    }

    private fun inType(isVideo: Boolean): Int {
        return if (isVideo) {
            SessionType.CALL_VIDEO_IN.value
        } else {
            SessionType.CALL_VOICE_IN.value
        }
    }

    private fun missedType(isVideo: Boolean): Int {
        return if (isVideo) {
            SessionType.CALL_VIDEO_MISSED.value
        } else {
            SessionType.CALL_VOICE_MISSED.value
        }
    }

    /**
     * Returns true when no ChatMessage that is not deleted (isDelete "0") has this messageId, so
     * an absent or deleted record lets processing continue.
     */
    fun isContinue(messageId: String): Boolean {
        val findFirst = DataSupport.where("messageId=? and isDelete=?", messageId, "0").findFirst(ChatMessage::class.java)
        return findFirst == null
    }

    /**
     * Returns true when no VideoMessageDao with this messageId has tagType "1", the tag that
     * saveRtcMessage sets. Any query exception also returns true, after printing the stack trace.
     */
    fun isPass(messageId: Long?): Boolean {
        try {
            val findFirst = DataSupport.where("messageId=? and tagType=?", messageId?.toString(), "1").findFirst(VideoMessageDao::class.java)
            return findFirst == null
        } catch (e: Exception) {
            e.printStackTrace()
            return true
        }

    }
}
