/*
 * Callback contract through which RTCWebSocketAPIImpl reports connection changes and decoded
 * server messages. onWSConnected and onWSDisconnected follow the socket's open and close events.
 * Each other method receives the model parsed from one incoming command.
 */
package com.rendara.lib_rtc.rtcws

import com.rendara.lib_rtc.rtcws.model.Answer
import com.rendara.lib_rtc.rtcws.model.Candidate
import com.rendara.lib_rtc.rtcws.model.RefusedResponse
import com.rendara.lib_rtc.rtcws.model.RoomInfo
import com.rendara.lib_rtc.rtcws.model.SwitchMediaModel
import com.rendara.lib_rtc.rtcws.model.User

/**
 * onCallRefused and onSwitchMedia accept null because they receive the raw parse result.
 * onNewParticipant and onParticipantLeft are skipped when parsing yields null.
 */
interface MultiplayerRTCListener {
    /**
     * 添加IceCandidate
     */
    fun addIceCandidate(candidate: Candidate)

    /**
     * 通话被拒绝
     */
    fun onCallRefused(refusedResponse: RefusedResponse?)
    /**
     * WebSocket Connected
     */
    fun onWSConnected()

    /**
     * Called from RTCWebSocketAPIImpl.onClose after the base close hook.
     */
    fun onWSDisconnected()

    /**
     * 房间关闭
     */
    fun onRoomClosed(roomId: Long)

    /**
     * 新参与者加入
     */
    fun onNewParticipant(newParticipantArrived: User)

    /**
     * 加入房间（当前存在用户响应）
     */
    fun onExistingParticipants(existingParticipants: RoomInfo)

    /**
     * 离开房间
     */
    fun onParticipantLeft(user: User)

    /**
     * 切换模式
     */
    fun onSwitchMedia(mediaModel: SwitchMediaModel?)
    /**
     * 用户繁忙
     */
    fun onBusy(userId: Long)
    /**
     * 发送提议SDP 的answer
     */
    fun receiveVideoResponse(answer: Answer)
}
