/*
 * Runs one multi-party audio or video call: a signalling web socket and a WebRTC peer manager are
 * built in init, then initial() connects both and fills the member list. MultiplayerRTCObserver
 * reacts to server events by asking the peer manager for offers and applying answers and ICE
 * candidates. RTCPeerObserver sends the offers and candidates that result back through the socket,
 * using the user id as a string for the connection id. roomFraends, roomParam.roomId, callLog and
 * activeClose are shared by both observers, and UI updates go through OnRoomListener on the UI
 * thread. The caller must call initial() first and close() last.
 */
package com.evnovik.im.multirtc

import android.content.Context
import android.graphics.ImageFormat
import android.os.Handler
import android.util.Log
import android.util.LongSparseArray
import com.lzy.okgo.utils.HttpUtils
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.core.database.dao.RTCCallLog
import com.evnovik.im.core.model.MessageEvent
import com.rendara.lib_rtc.notice.RoomParam
import com.rendara.lib_rtc.rtcws.MultiplayerRTCListener
import com.rendara.lib_rtc.rtcws.RTCWebSocketAPIImpl
import com.rendara.lib_rtc.rtcws.model.Answer
import com.rendara.lib_rtc.rtcws.model.Candidate
import com.rendara.lib_rtc.rtcws.model.RefusedResponse
import com.rendara.lib_rtc.rtcws.model.RoomInfo
import com.rendara.lib_rtc.rtcws.model.SwitchMediaModel
import com.rendara.lib_rtc.rtcws.model.User
import com.rendara.lib_rtc.utilities.LooperExecutor
import com.rendara.lib_rtc.utilities.RTCStatsReportHelper
import com.rendara.lib_rtc.webrtcpeer.NBMMediaConfiguration
import com.rendara.lib_rtc.webrtcpeer.NBMPeerConnection
import com.rendara.lib_rtc.webrtcpeer.NBMWebRTCPeer
import org.greenrobot.eventbus.EventBus
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RTCStatsReport
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import java.util.concurrent.CopyOnWriteArrayList

/**
 *房间类
 */
class Room(private val appContext: Context, val roomParam: RoomParam, val onRoomListener: OnRoomListener) {
    /**
     * Leave-type codes handed to memberLeave, which turns them into call-log statuses and passes
     * them on to OnRoomListener.memberLeave.
     */
    companion object {
        const val TAG = "RoomLog"
        const val MEMBER_LEAVE_TYPE_BUSY = 1//通话占线
        const val MEMBER_LEAVE_TYPE_REFUSED = 2//对方拒绝通话
        const val MEMBER_LEAVE_TYPE_OUT = 3//对方挂断电话
    }

    /**
     * The no-argument Handler uses the Looper of the thread that builds the Room, so every
     * StatsTask runs on that thread.
     */
    private val handler = Handler()
    /**
     * Holds at most one StatsTask per user id, and startStats replaces the old one.
     */
    private val statsTaskMap = LongSparseArray<Runnable>()//统计任务队列
    private var socketAPIImpl: RTCWebSocketAPIImpl? = null
    private var nbmWebRTCPeer: NBMWebRTCPeer? = null
    private var executor: LooperExecutor? = null
    private val appUserInfo by lazy {
        AppSharePre.getPersonalInfo()
    }
    /**
     * Null when the stored id is not numeric, and the many selfUserId!! uses then throw.
     */
    internal val selfUserId by lazy {
        appUserInfo.id.toLongOrNull()
    }
    /**
     * True when this user sent the invitation, which decides whether this side creates the room
     * and places the call or answers an invite.
     */
    private val isCreator by lazy {
        roomParam.sender.userId == selfUserId
    }
    val initialVideoStatus by lazy {
        roomParam.mediaType == "video"
    }
    /**
     * Set once at construction, and reading isCreator here resolves that lazy value at once.
     */
    val isCallInvite = !isCreator//是否是邀请
    /**
     * A copy-on-write list, so socket callbacks and UI-thread code can iterate it while members
     * are added or removed.
     */
    val roomFraends: MutableList<User> = CopyOnWriteArrayList()//通话成员
    private var callLog: RTCCallLog? = null
    /**
     * Cleared only by onRoomClosed, and while it stays true close() may still send a refusal.
     */
    private var activeClose = true//是否是主动关闭

    init {
        // The socket must be set up before initial() checks isWebSocketConnected, and the peer
        // before any observer callback uses nbmWebRTCPeer.
        initWebSocket()
        initWebRTCPeerManager()
    }

    /**
     * 初始化服务连接
     */
    private fun initWebSocket() {
        // The executor is started before it is handed to the socket API, which is then given it
        // through executor!!.
        executor = LooperExecutor()
        executor?.requestStart()
        socketAPIImpl = RTCWebSocketAPIImpl("wss://api.rtcroom.example/rtc_endpoint/room", appUserInfo.token
                ?: "", executor!!, MultiplayerRTCObserver())
    }

    /**
     * 初始化WebRTC实现类
     */
    private fun initWebRTCPeerManager() {
        // Opus audio, VP8 video, 1280x720 NV21 frames at 30 fps and the front camera, drawn with
        // OpenGL ES.
        val nbmMediaConfiguration = NBMMediaConfiguration(NBMMediaConfiguration.NBMRendererType.OPENGLES,
                NBMMediaConfiguration.NBMAudioCodec.OPUS, 0,
                NBMMediaConfiguration.NBMVideoCodec.VP8, 0,
                NBMMediaConfiguration.NBMVideoFormat(1280, 720, ImageFormat.NV21, 30.0),
                NBMMediaConfiguration.NBMCameraPosition.FRONT)
        nbmWebRTCPeer = NBMWebRTCPeer(nbmMediaConfiguration, appContext, RTCPeerObserver())
    }

    /**
     * 房间初始化
     */
    fun initial() {
        // A null socket gives null == false, which is false, so nothing connects. Peer
        // initialization leads to onInitialize, and the connection leads to onWSConnected.
        if (socketAPIImpl?.isWebSocketConnected == false) {
            Log.e(TAG, "正在连接房间wss://api.rtcroom.example/rtc_endpoint/room")
            nbmWebRTCPeer?.initialize()
            socketAPIImpl?.connectWebSocket()
        }
        //初始化通话成员
        roomParam.callList.firstOrNull { selfUserId != null && it.userId == selfUserId }?.let {
            roomFraends.add(it)
        }
        roomFraends.add(roomParam.sender)
        roomFraends.addAll(roomParam.callList.filter { it.userId != selfUserId && it.userId != roomParam.sender.userId })
        if (!isCreator) {
            // An invitee logs the call at once, while the creator's log is made in
            // onExistingParticipants once the server room id is known.
            callLog = RTCCallLog(roomParam, selfUserId!!)
        }
    }

    /**
     * 将成员对应的视窗与视频流绑定
     */
    fun attachRendererToStream(userId: Long, glSurface: SurfaceViewRenderer) {
        // Connection ids are user ids as strings, the same keys used by generateOffer, and the
        // user's own id is passed as null.
        nbmWebRTCPeer?.attachRendererToRemoteStream(if (selfUserId == null || selfUserId != userId) {
            userId.toString()
        } else {
            null
        }, glSurface)
    }

    /**
     * 解除视频流与视窗的绑定
     */
    fun unattachRendererToStream(userId: Long, glSurface: SurfaceViewRenderer) {
        if (selfUserId == null || userId != selfUserId) {
            nbmWebRTCPeer?.unattachRendererToRemoteStream(glSurface)
        } else {
            nbmWebRTCPeer?.unattachRendererToLocalStream(glSurface)
        }
    }

    /**
     * 销毁后会记录是主动退出还是占线退出
     */
    fun close(isStartCall: Boolean) {
        // Clears every pending stats run before teardown so no StatsTask touches the closed peer.
        handler.removeCallbacksAndMessages(null)
        statsTaskMap.clear()
        callLog?.endCall()
        if (socketAPIImpl?.isWebSocketConnected == true) {
            // The refusal goes out only when this side closes by itself before the call has
            // started. A close after onRoomClosed, or after the call started, just leaves.
            if (activeClose && !isStartCall) {
                socketAPIImpl?.sendRefusedCall(roomParam.roomId, selfUserId!!, null)
            }
            socketAPIImpl?.sendLeaveRoom()
            socketAPIImpl?.disconnectWebSocket()
        }
        // Done whether or not the socket was connected, followed by media shutdown and an event
        // that refreshes the call log list.
        executor?.requestStop()
        nbmWebRTCPeer?.stopLocalMedia()
        nbmWebRTCPeer?.close()
        EventBus.getDefault().post(MessageEvent("mainActivity", "UpdateCallLog", null))
    }

    /**
     * 加入房间
     */
    fun joinRoom() {
        if (socketAPIImpl?.isWebSocketConnected == true) {
            // Sends the room id together with whether the call starts with video.
            socketAPIImpl?.sendJoinRoom(roomParam.roomId, initialVideoStatus)
        }
    }

    /**
     * 拒绝接听电话
     */
    fun refusedCall() {
        if (socketAPIImpl?.isWebSocketConnected == true) {
            socketAPIImpl?.sendRefusedCall(roomParam.roomId, selfUserId!!, null)
            // The log is marked "refuse" only when the refusal could be sent.
            callLog?.editAllCallStatus("refuse")
        }
    }

    /**
     * 呼叫好友
     */
    fun callFriend(friends: List<User>) {
        // New invitees are listed at once and logged as "busy" until onNewParticipant marks them
        // "on".
        roomFraends.addAll(friends)
        callLog?.updateMembers(friends, "busy")
        socketAPIImpl?.call(roomParam.roomId, friends.map { it.userId }, initialVideoStatus)
    }

    /**
     * 切换摄像头
     */
    fun switchCamera() {
        nbmWebRTCPeer?.switchCameraPosition()
    }

    /**
     * 开关视频
     */
    fun enableLocalVideo(openVideo: Boolean) {
        nbmWebRTCPeer?.enableLocalVideo(openVideo)
        // Local video changes even when the socket is down, and peers are told "video" or "audio".
        socketAPIImpl?.sendSwitchMedia(roomParam.roomId, selfUserId!!, if (openVideo) "video" else "audio")
    }

    /**
     * 开关麦克风
     */
    fun enableAudio(micEnabled: Boolean) {
        nbmWebRTCPeer?.enableAudio(micEnabled)
    }

    /**
     * 创建房间
     */
    private fun createRoom() {
        // Only reached from onWSConnected for the creator, and its result arrives as
        // onExistingParticipants.
        if (socketAPIImpl?.isWebSocketConnected == true) {
            socketAPIImpl?.sendCreateRoom()
        }
    }

    /**
     * 生成对方的Offer，准备接收视频
     */
    private fun receiveVideo(user: User) {
        Log.e(TAG, "生成${user.name}的Offer，准备接收视频")
        // The offer is keyed by the member's id string, and its answer returns through
        // receiveVideoResponse with that endpoint id.
        nbmWebRTCPeer?.generateOffer(user.userId.toString(), false)
    }

    //开始stats
    fun startStats(userId: Long) {
        // Removing the old run first keeps a member from having two one-second loops at once.
        statsTaskMap[userId]?.let { handler.removeCallbacks(it) }
        statsTaskMap.put(userId, StatsTask(userId))
        handler.post(statsTaskMap[userId])
    }

    //停止stats
    fun cancelStats(userId: Long) {
        // The map entry stays, so a later startStats finds it and replaces it.
        val task = statsTaskMap[userId]
        if (task != null) {
            handler.removeCallbacks(task)
        }
    }

    private inner class StatsTask(val userId: Long) : Runnable {
        override fun run() {
            // Repeats every 1000 ms while startStats returns true, and stops for good on false or
            // when no peer exists.
            if (null != nbmWebRTCPeer && nbmWebRTCPeer!!.startStats(userId.toString())) {
                handler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Compares ids as strings because connection ids are strings, and does nothing for an unknown
     * id.
     */
    internal fun refreshMemberVideo(userId: String, videoStatus: Boolean) {
        roomFraends.firstOrNull { it.userId.toString() == userId }?.let {
            it.isOpenVideo = videoStatus
            HttpUtils.runOnUiThread { onRoomListener.refreshMemberVideo(it) }
        }
    }


    private fun memberJoin(user: User) {
        roomFraends.add(user)
        HttpUtils.runOnUiThread { onRoomListener.memberJoin(user) }
    }

    private fun memberLeave(user: User, memberLeaveType: Int) {
        // The status is written before the member is removed, mapping busy to "busy", refused to
        // "refuse", out to "on" and any other code to "busy".
        callLog?.editCallStatus(user.userId, when (memberLeaveType) {
            MEMBER_LEAVE_TYPE_BUSY -> {
                "busy"
            }
            MEMBER_LEAVE_TYPE_REFUSED -> {
                "refuse"
            }
            MEMBER_LEAVE_TYPE_OUT -> {
                "on"
            }
            else -> {
                "busy"
            }
        })
        roomFraends.remove(user)
        HttpUtils.runOnUiThread { onRoomListener.memberLeave(user, memberLeaveType, roomParam.mediaType) }
    }

    /**
     * RtcServer链接服务返回结果监听
     */
    inner class MultiplayerRTCObserver : MultiplayerRTCListener {
        /**
         * Only the creator acts here, while an invitee joins when the caller invokes joinRoom().
         */
        override fun onWSConnected() {
            if (socketAPIImpl?.isWebSocketConnected == true) {
                Log.e(TAG, "WebSocket连接成功，开始加入房间")
                if (isCreator) {
                    createRoom()
                }
            }
        }

        override fun onWSDisconnected() {

        }

        /**
         * 子线程中调用
         */
        override fun onExistingParticipants(roomInfo: RoomInfo) {
            Log.e(TAG, "进入房间，房间内成员 ${roomInfo.participants?.map { it.name }}")
            //房间被创建
            roomParam.roomId = roomInfo.roomId
            // The server's room id is stored first, so the call invitation and the call log below
            // use it.
            HttpUtils.runOnUiThread { onRoomListener.joinRoom() }
            //开始接收视频
            nbmWebRTCPeer?.generateOffer(selfUserId.toString(), true)
            // The creator invites every listed member except itself, then creates its log now that
            // roomId is set.
            if (isCreator) {
                socketAPIImpl?.call(roomInfo.roomId, roomFraends.map { it.userId }.filter { it != selfUserId }, initialVideoStatus)
                callLog = RTCCallLog(roomParam, selfUserId!!)
            }
            callLog?.startCall()
            // Members already in the room count as connected in the log.
            callLog?.updateMembers(roomInfo.participants, "on")
            // The server's media type is copied onto the local entry so that onRemoteStreamAdded
            // can choose each member's video state.
            roomInfo.participants?.forEach { user ->
                roomFraends.firstOrNull { it.userId == user.userId }?.let {
                    it.mediaType = user.mediaType
                }
                receiveVideo(user)
            }
        }

        override fun onNewParticipant(user: User) {
            Log.e(TAG, "有新成员加入 ${user.name}")
            // A joiner is marked "on" even if it was logged "busy" when invited.
            callLog?.updateMembers(arrayListOf(user), "on")
            // A member already listed, such as an invited callee, is not added twice, but takes
            // the media type it joins with, and its video is requested on every join.
            val listed = roomFraends.firstOrNull { it.userId == user.userId }
            if (listed == null) {
                memberJoin(user)
            } else {
                listed.mediaType = user.mediaType
            }
            receiveVideo(user)
        }

        override fun onCallRefused(refusedResponse: RefusedResponse?) {
            Log.e(TAG, "${refusedResponse?.userId} 拒绝通话")
            // A null response is only logged.
            refusedResponse ?: return
            roomFraends.firstOrNull { it.userId == refusedResponse.userId }?.let {//成员的通话已退出，不能直接移除，否则会通话记录录取不到成员的状态，从通话队列中找到然后修改通话记录
                memberLeave(it, MEMBER_LEAVE_TYPE_REFUSED)
            }
        }

        override fun onParticipantLeft(user: User) {
            Log.e(TAG, "${user.name} 离开房间")
            // The member's peer connection is closed before its list entry and log status are
            // updated.
            nbmWebRTCPeer?.closeConnection(user.userId.toString())
            roomFraends.firstOrNull { it.userId == user.userId }?.let {
                roomFraends.remove(it)
            }
            memberLeave(user, MEMBER_LEAVE_TYPE_OUT)
        }

        override fun receiveVideoResponse(answer: Answer) {
            Log.e(TAG, "收到${answer.endpointId} 的sdpAnswer:${answer.sdpAnswer}")
            // Both branches apply the answer to the connection named by the endpoint id, so
            // endpoint 7 goes to connection "7".
            if (answer.endpointId == selfUserId) {
                val sdpAnswer = SessionDescription(SessionDescription.Type.ANSWER, answer.sdpAnswer)
                nbmWebRTCPeer?.processAnswer(sdpAnswer, selfUserId.toString())
            } else {
                val sdpAnswer = SessionDescription(SessionDescription.Type.ANSWER, answer.sdpAnswer)
                nbmWebRTCPeer?.processAnswer(sdpAnswer, answer.endpointId.toString())
            }
        }

        override fun addIceCandidate(candidate: Candidate) {
            Log.e(TAG, "收到${candidate.endpointId} 的IceCandidate")
            // The candidate goes to the connection whose id is the sender's endpoint id as a
            // string.
            val iceCandidate = IceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.candidate)
            if (candidate.endpointId == selfUserId) {
                nbmWebRTCPeer?.addRemoteIceCandidate(iceCandidate, selfUserId.toString())
            } else {
                nbmWebRTCPeer?.addRemoteIceCandidate(iceCandidate, candidate.endpointId.toString())
            }
        }

        override fun onBusy(id: Long) {
            // An unanswered invitee leaves as busy, and an unknown id is ignored.
            Log.e(TAG, "$id 超时")
            roomFraends.firstOrNull { it.userId == id }?.let {
                memberLeave(it, MEMBER_LEAVE_TYPE_BUSY)
            }
        }

        override fun onRoomClosed(roomId: Long) {
            // Events for other rooms are skipped, and clearing activeClose keeps close() from
            // sending a refusal.
            if (roomId != roomParam.roomId) return
            activeClose = false
            HttpUtils.runOnUiThread {
                onRoomListener.roomClosed()
            }
        }

        override fun onSwitchMedia(switchMediaModel: SwitchMediaModel?) {
            // Acts only when the model, its media type and a matching member all exist.
            val friend = roomFraends.firstOrNull { switchMediaModel != null && it.userId == switchMediaModel.userId }
            if (friend != null && switchMediaModel != null && switchMediaModel.mediaType != null) {
                friend.mediaType = switchMediaModel.mediaType
                HttpUtils.runOnUiThread { onRoomListener.switchMedia(friend) }
            }
        }
    }

    inner class RTCPeerObserver : NBMWebRTCPeer.Observer {
        override fun onInitialize() {
            Log.e(TAG, "RTC模块初始化完成")
            // Runs after nbmWebRTCPeer.initialize() from initial(), and shows the user's own tile
            // with the starting video state.
            nbmWebRTCPeer?.startLocalMedia()
            refreshMemberVideo(selfUserId.toString(), initialVideoStatus)
        }

        override fun onLocalSdpOfferGenerated(
                localSdpOffer: SessionDescription,
                connection: NBMPeerConnection?
        ) {
            // Offers from connections without an id are dropped, and the id is read as a user id.
            if (connection == null || connection.connectionId == null) return
            val onId = connection.connectionId.toLong()
            Log.e(TAG, "$onId 的offer生成完毕，发出。")
            // Both cases send the offer. For the user's own connection in an audio call, local
            // video is also switched off once the offer has been sent.
            if (selfUserId == null || onId != selfUserId) {//向其他人发送自己的Offer
                socketAPIImpl?.sendReceiveVideoFrom(onId, localSdpOffer.description)
            } else {//向自己发送offer
                socketAPIImpl?.sendReceiveVideoFrom(onId, localSdpOffer.description)
                if (!initialVideoStatus) {
                    nbmWebRTCPeer?.enableLocalVideo(false)
                }
            }
        }

        override fun onLocalSdpAnswerGenerated(
                localSdpAnswer: SessionDescription?,
                connection: NBMPeerConnection?
        ) {

        }

        override fun onIceCandidate(
                localIceCandidate: IceCandidate,
                connection: NBMPeerConnection
        ) {
            if (connection.connectionId == null) return
            val onId = connection.connectionId.toLong()
            Log.e(TAG, "收集到$onId 的IceCandidate，发出。")
            // Every candidate is sent tagged with its connection id, whichever branch runs.
            if (selfUserId == null || onId != selfUserId) {//向其他人发送自己的Candidate
                socketAPIImpl?.sendOnIceCandidate(onId, localIceCandidate.sdp, localIceCandidate.sdpMid, localIceCandidate.sdpMLineIndex.toString())
            } else {//向自己发送IceCandidate
                socketAPIImpl?.sendOnIceCandidate(onId, localIceCandidate.sdp, localIceCandidate.sdpMid, localIceCandidate.sdpMLineIndex.toString())
            }
        }

        override fun onIceStatusChanged(state: PeerConnection.IceConnectionState?, connection: NBMPeerConnection?) {
            Log.e(TAG, "onIceStatusChanged state: $state ")
        }

        override fun onRemoteStreamAdded(stream: MediaStream?, connection: NBMPeerConnection?) {
            if (stream == null || connection == null) return
            Log.e(TAG, "onRemoteStreamAdded  获取到${connection.connectionId}的远程视频流")
            // Runs on the UI thread and skips the user's own stream. A member's video flag comes
            // from its media type, so "audio" gives false, while null falls back to
            // initialVideoStatus (true in a video call).
            HttpUtils.runOnUiThread {
                if (connection.connectionId == selfUserId.toString()) {
                    return@runOnUiThread
                }
                roomFraends.firstOrNull { it.userId.toString() == connection.connectionId }?.run {
                    isOpenVideo = if (mediaType == null) {
                        initialVideoStatus
                    } else {
                        "video" == mediaType
                    }
                    refreshMemberVideo(connection.connectionId, isOpenVideo)
                }
            }
        }

        override fun onRemoteStreamRemoved(stream: MediaStream?, connection: NBMPeerConnection?) {
            Log.e(TAG, "onRemoteStreamRemoved")
        }

        override fun onPeerConnectionError(error: String?) {
            Log.e(TAG, "onPeerConnectionError:$error")
        }

        override fun onDataChannel(dataChannel: DataChannel?, connection: NBMPeerConnection?) {
            Log.e(TAG, "[datachannel] Peer opened data channel")
        }

        override fun onBufferedAmountChange(
                previousAmount: Long,
                connection: NBMPeerConnection?,
                channel: DataChannel?
        ) {

        }


        override fun onStateChange(connection: NBMPeerConnection?, channel: DataChannel?) {
            Log.e(TAG, "[datachannel] DataChannel onStateChange: ${channel?.state()}")
            if (channel?.state() == DataChannel.State.OPEN) {
                Log.e(TAG, "[datachannel] 数据通道打开")
            }
        }

        override fun onMessage(
                buffer: DataChannel.Buffer?,
                connection: NBMPeerConnection?,
                channel: DataChannel?
        ) {
            Log.e(TAG, "[datachannel] Message received: $buffer")
        }

        override fun getStats(stats: RTCStatsReport?, nbmPeerConnection: NBMPeerConnection?) {
            try {
                // Failures while analyzing the report are printed and do not propagate back to the
                // peer manager.
                if (null != stats) {
                    Log.e(TAG, RTCStatsReportHelper.analyze(stats))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * This class calls each callback through runOnUiThread, so implementations run on the UI
     * thread.
     */
    interface OnRoomListener {
        fun joinRoom()
        fun memberJoin(user: User)
        fun memberLeave(user: User, memberLeaveType: Int, mediaType: String)
        fun refreshMemberVideo(user: User)
        fun switchMedia(user: User)
        fun roomClosed()
    }
}
