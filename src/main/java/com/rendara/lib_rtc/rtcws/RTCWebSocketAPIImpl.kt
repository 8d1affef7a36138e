/*
 * Turns call actions into signalling commands and incoming signalling messages into
 * MultiplayerRTCListener callbacks. Each send method fills a parameter map, which the base send
 * wraps with the command name and queues on the executor. onMessage switches on the received cmd,
 * parses data with fastjson into the matching model and hands it to the listener. onOpen and
 * onClose forward connection changes after running the base hooks. A message whose handling throws
 * one of the caught exception types is printed and dropped, so the listener gets no callback for
 * it.
 */
package com.rendara.lib_rtc.rtcws

import android.util.Log

import com.alibaba.fastjson.JSON
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_BUSY
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_CALL
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_CREATE_ROOM
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_EXISTING_PARTICIPANTS
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_JOIN_ROOM
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_LEAVE_ROOM
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_NEW_PARTICIPANT_ARRIVED
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_PARTICIPANT_LEFT
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_RECEIVE_ICE_CANDIDATE
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_RECEIVE_VIDEO_ANSWER
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_REFUSED
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_ROOM_CLOSED
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_SEND_ICE_CANDIDATE
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_SEND_VIDEO_OFFER
import com.rendara.lib_rtc.rtcws.MultiplayerRTCCMD.CMD_SWITCH_MEDIA
import com.rendara.lib_rtc.rtcws.model.Answer
import com.rendara.lib_rtc.rtcws.model.BusyResponse
import com.rendara.lib_rtc.rtcws.model.Candidate
import com.rendara.lib_rtc.rtcws.model.RefusedResponse
import com.rendara.lib_rtc.rtcws.model.RoomInfo
import com.rendara.lib_rtc.rtcws.model.SwitchMediaModel
import com.rendara.lib_rtc.rtcws.model.User
import com.rendara.lib_rtc.utilities.LooperExecutor

import org.json.JSONException

class RTCWebSocketAPIImpl(
    uri: String, authorization: String,
    executor: LooperExecutor,
    val listener: MultiplayerRTCListener
) :
    RTCWebSocketAPI(uri, authorization, executor) {

    fun sendCreateRoom() {
        // With no parameters, the data field goes out as an empty JSON object.
        send(CMD_CREATE_ROOM, null)
    }

    fun sendJoinRoom(roomId: Long, publishVideo: Boolean) {
        val map = HashMap<String, Any?>()
        // -1 stands for no room and is stored as a null roomId. For example, sendJoinRoom(-1,
        // true) sends roomId null with mediaType "video".
        map["roomId"] =
            if (roomId == -1L) null else roomId
        map["mediaType"] =
            if (publishVideo) "video" else "audio"//是否打开摄像头
        send(CMD_JOIN_ROOM, map)
    }

    fun sendLeaveRoom() {
        send(CMD_LEAVE_ROOM, null)
    }

    /**
     * Offers local SDP for the media of endpointId. The server's reply arrives as
     * receiveVideoAnswer and reaches the listener through receiveVideoResponse.
     */
    fun sendReceiveVideoFrom(endpointId: Long, sdpOffer: String) {
        val map = HashMap<String, Any?>()
        map["sdpOffer"] = sdpOffer
        map["endpointId"] = endpointId
        send(CMD_SEND_VIDEO_OFFER, map)
    }

    fun sendSwitchMedia(roomId: Long, userId: Long, mediaType: String) {
        val map = HashMap<String, Any?>()
        map["roomId"] = roomId
        map["userId"] = userId
        map["mediaType"] = mediaType
        send(CMD_SWITCH_MEDIA, map)
    }

    /**
     * callList holds the ids of the users to ring and is serialized into data as a JSON array,
     * next to the room id and media type.
     */
    fun call(roomId: Long, callList: List<Long>, publishVideo: Boolean) {
        val map = HashMap<String, Any?>()
        map["roomId"] = roomId
        map["mediaType"] = if (publishVideo) "video" else "audio"//是否打开摄像头
        map["callList"] = callList
        send(CMD_CALL, map)
    }

    /**
     * sdpMLineIndex is taken and sent as a string, not a number.
     */
    fun sendOnIceCandidate(endpointId: Long, candidate: String, sdpMid: String, sdpMLineIndex: String) {
        val map = HashMap<String, Any?>()
        map["endpointId"] = endpointId
        map["candidate"] = candidate
        map["sdpMid"] = sdpMid
        map["sdpMLineIndex"] = sdpMLineIndex
        send(CMD_SEND_ICE_CANDIDATE, map)
    }

    /**
     * 拒绝通话
     */
    fun sendRefusedCall(roomId: Long, userId: Long, fastReply: String?) {
        val map = HashMap<String, Any?>()
        map["roomId"] = roomId
        map["userId"] = userId
        // fastReply may be null and is put in the map as null.
        map["fastReply"] = fastReply
        send(CMD_REFUSED, map)
    }

    override fun onOpen() {
        super.onOpen()
        // The base hook runs first, then the listener is told the socket is open.
        listener.onWSConnected()
    }

    override fun onClose() {
        super.onClose()
        listener.onWSDisconnected()
    }

    override fun onMessage(cmd: String, data: String?) {
        try {
            // Any cmd with no branch, error included, is only logged with its data.
            when (cmd) {
                CMD_ROOM_CLOSED -> {
                    //房间已关闭
                    listener.onRoomClosed(JSON.parseObject(data, Long::class.java))
                }
                CMD_NEW_PARTICIPANT_ARRIVED -> {
                    // A null parse result is skipped, so the listener only receives a real user.
                    JSON.parseObject(data, User::class.java)?.run {
                        listener.onNewParticipant(this)
                    }

                }
                CMD_EXISTING_PARTICIPANTS -> {
                    //对已有参与者的响应
                    val roomInfo = JSON.parseObject(data, RoomInfo::class.java)
                    listener.onExistingParticipants(roomInfo)
                }
                // Only the userId of the BusyResponse is passed on. A null response makes the
                // userId access throw NullPointerException, which the last catch absorbs.
                CMD_BUSY -> {
                    //对方繁忙
                    listener.onBusy(JSON.parseObject(data, BusyResponse::class.java).userId)
                }
                CMD_RECEIVE_ICE_CANDIDATE -> {
                    //添加iceCandidate信息
                    listener.addIceCandidate(JSON.parseObject(data, Candidate::class.java))
                }
                CMD_RECEIVE_VIDEO_ANSWER -> {
                    //将answer信息返回
                    listener.receiveVideoResponse(JSON.parseObject(data, Answer::class.java))
                }
                // As with arrivals, a null parse result means no callback is made.
                CMD_PARTICIPANT_LEFT -> {
                    //房间离开
                    JSON.parseObject(data, User::class.java)?.run {
                        listener.onParticipantLeft(this)
                    }

                }
                // The same name that sendRefusedCall sends comes back here to report a refusal,
                // and the parsed response may be null.
                CMD_REFUSED -> {
                    //通话挂断
                    listener.onCallRefused(JSON.parseObject(data, RefusedResponse::class.java))
                }
                CMD_SWITCH_MEDIA -> {
                    // The parse result is passed through unchecked, which is why onSwitchMedia
                    // takes a nullable model.
                    listener.onSwitchMedia(JSON.parseObject(data, SwitchMediaModel::class.java))
                }
                else -> Log.e(TAG, "$data")
            }
        } catch (e: JSONException) {
            // Each catch prints the trace and discards the message. Exceptions of other types
            // propagate to the caller of onMessage.
            e.printStackTrace()
        } catch (e: com.alibaba.fastjson.JSONException) {
            e.printStackTrace()
        } catch (e: NullPointerException) {
            // Covers null dereferences such as a null BusyResponse in the busy branch.
            e.printStackTrace()
        }
    }

}
