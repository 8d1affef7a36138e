/*
 * Holds the server error codes and the command names used by the WebSocket signalling.
 * RTCWebSocketAPIImpl puts request names in the outgoing cmd field and matches response names in
 * its onMessage dispatch. The error codes are grouped by hundreds: 0 to 2 are general, 100s
 * concern rooms, 200s users and 300s calls.
 */
package com.rendara.lib_rtc.rtcws

object MultiplayerRTCCMD {

    /**
     * 疑是服务器错误
     */
    const val ERROR_SIGNAL = 0

    /**
     * 疑似服务器错误
     */
    const val ERROR_SYSTEM_BUSY = 1

    /**
     * 未登录
     */
    const val ERROR_SIGN_ON = 2


    /**
     * 重复创建房间
     */
    const val ERROR_REPEAT_CREATE_ROOM = 100

    /**
     * 重复加入房间
     */
    const val ERROR_REPEAT_JOIN = 101

    /**
     * 房间不存在
     */
    const val ERROR_ROOM_NOT_EXIST = 102

    /**
     * 没有权限加入
     */
    const val ERROR_NO_PERMISSION_TO_JOIN = 103

    /**
     * 房间人数超出
     */
    const val ERROR_ROOM_PARTICIPAN_EXCEEDS = 104

    /**
     * 用户信息不存在
     */
    const val ERROR_USER_INFO_NOT_EXIST = 200

    /**
     * 用户离线
     */
    const val ERROR_USER_IS_OFFLINE = 201

    /**
     * 用户通话中
     */
    const val ERROR_IN_THE_CALL = 300

    /**
     * 接收视频失败
     */
    const val ERROR_RECEIVE_VIDEO = 301


    /**
     * webSocket request command
     */
    const val CMD_CREATE_ROOM = "createRoom"
    const val CMD_JOIN_ROOM = "joinRoom"
    const val CMD_LEAVE_ROOM = "leaveRoom"
    const val CMD_CALL = "call"
    /**
     * The command for sending an SDP offer is named receiveVideoFrom because it asks the server
     * for the media of the endpoint it names.
     */
    const val CMD_SEND_VIDEO_OFFER = "receiveVideoFrom"
    const val CMD_SEND_ICE_CANDIDATE = "onIceCandidate"
    /**
     * This name and CMD_REFUSED are sent as requests and are also matched on incoming messages, so
     * they act as responses as well.
     */
    const val CMD_SWITCH_MEDIA = "switch"
    const val CMD_REFUSED = "refused"


    /**
     * webSocket response command
     */

    const val CMD_ERROR = "error"
    const val CMD_NEW_PARTICIPANT_ARRIVED = "newParticipantArrived"
    const val CMD_EXISTING_PARTICIPANTS = "existingParticipants"
    const val CMD_RECEIVE_ICE_CANDIDATE = "iceCandidate"
    const val CMD_RECEIVE_VIDEO_ANSWER = "receiveVideoAnswer"
    const val CMD_PARTICIPANT_LEFT = "participantLeft"
    const val CMD_ROOM_CLOSED = "roomClosed"
    const val CMD_BUSY = "busy"
}
