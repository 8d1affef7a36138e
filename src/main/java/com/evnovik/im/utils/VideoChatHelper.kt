/*
 * Runs a one-to-one WebRTC audio or video call: it opens a signaling WebSocket, joins a room,
 * trades offers, answers and ICE candidates with the other side, and sends local camera and
 * microphone tracks while showing remote video through proxy renderers. Incoming socket text is
 * parsed on a private HandlerThread and dispatched by its "cmd" field, while peer connection,
 * stream and capturer work is queued on a single-thread executor. initPeerAndLocalStream must
 * build the factory and local stream before connect, because the join reply creates peer
 * connections from that factory and adds localMediaStream to them. Once media arrives, a 2-second
 * data-channel ping chain watches liveness and asks the server whether the other side left.
 * disconnect sends close_room, tears down the socket, quits the handler looper and disposes all
 * media. When the room is marked encrypted, SDP is encrypted and decrypted with a Signal session
 * bound to the first receiver.
 */
package com.evnovik.im.utils

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import com.alibaba.fastjson.JSON
import com.google.gson.Gson
import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.signal.crypto.SignalWrapper
import com.evnovik.im.common.utils.AppLanguageUtils
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.Base64
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.SharedDataTool
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.model.CameraInfo
import com.evnovik.im.core.model.ChatPartner
import com.evnovik.im.core.model.DataChannelPingModel
import com.evnovik.im.core.model.RTCError
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.response.FriendCryptoResponse
import com.evnovik.im.helper.ChatHelper
import com.zhangke.websocket.SimpleListener
import com.zhangke.websocket.WebSocketHandler
import com.zhangke.websocket.WebSocketManager
import com.zhangke.websocket.WebSocketSetting

import java.net.URISyntaxException
import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera1Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.Logging
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import org.webrtc.voiceengine.WebRtcAudioManager
import org.webrtc.voiceengine.WebRtcAudioUtils
import org.whispersystems.libsignal.SessionCipher
import org.whispersystems.libsignal.SignalProtocolAddress

/**
 * Built with the screen's context, the call model, the shared EGL context used for capture and
 * codecs, and the callback that receives every state change; the init block prepares the proximity
 * wake lock.
 */
class VideoChatHelper(
    private val mContext: Context,
    val rtcModel: RtcModel,
    private val eglBaseContext: EglBase.Context?,
    internal val callBack: VideoChatCallBack,
) {

    /**
     * Set true at the end of join handling and false in disconnect; while false,
     * onSocketPollingConnecting keeps counting toward its join timeout.
     */
    var mySelfJoin: Boolean = false // 是否成功加入房间
    /**
     * NEW once connecting has configured the socket, CONNECTED on open, REGISTERED after a join is
     * posted, CLOSED on disconnect; onMessage drops every message unless the state is CONNECTED or
     * REGISTERED, and the ping loop only sends in those two states.
     */
    private var state: WebSocketConnectionState? = null
    /**
     * Gate for the ping loop: onPing turns it on and disconnect turns it off, so the loop returns
     * without rescheduling on its next run.
     */
    private var pingPolling: Boolean = true
    /**
     * Read once at construction from the room id; every later encryptSdp and decryptSdp call
     * follows this value.
     */
    private var isEncrypt: Boolean = FriendInfoDao.isEncrypt(rtcModel.roomId ?: "")

    /**
     * Number of one-second ticks counted by onSocketPollingConnecting; the call is closed when it
     * reaches 15 before the join succeeds.
     */
    private var socketSecond: Int = 0
    /**
     * Shared camera state handed to callBack.swapped whenever the facing camera or the full-screen
     * flag changes.
     */
    internal val cameraInfo: CameraInfo by lazy { CameraInfo() }

    /**
     * Flips the full-screen flag and reports the whole CameraInfo so the UI can relayout.
     */
    fun setFullSwapped() {
        cameraInfo.isFull = !cameraInfo.isFull
        callBack.swapped(cameraInfo)
    }

    /**
     * Hands both proxies to the UI; their getters create a renderer when none exists, so neither
     * argument is null here.
     */
    fun setSwappedFeeds(isSwapIsSelf: Boolean) {
        callBack.onSwappedFeeds(isSwapIsSelf, localProxyRenderer, remoteProxyRenderer)
    }

    /**
     * Sensor and power services plus the proximity screen-off wake lock, all filled in by
     * initPowerManager during init.
     */
    private var sm: SensorManager? = null
    private var localPowerManager: PowerManager? = null
    private var localWakeLock: PowerManager.WakeLock? = null

    /**
     * Init blocks and property initializers run in declaration order, so this runs after sm,
     * localPowerManager and localWakeLock are set to null above; moving it earlier would let those
     * initializers overwrite the services it assigns.
     */
    init {
        initPowerManager()
    }

    /**
     * Turns the screen off when the phone is held to the ear during a voice call by acquiring the
     * proximity wake lock, and turns it back on when the reading moves away; video calls and the
     * floating window never take the lock.
     */
    private val mSensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            // 传感器信息改变时执行该方法
            val values = event.values // 获得传感器系列值
            if (values != null) {
                val sensorType = event.sensor.type // 获取传感器类型
                if (sensorType == Sensor.TYPE_PROXIMITY) {
                    //获取当前手机接近或是离开的状态
                    if (values[0] == 0.0f) { // 贴近手机
                        // Acquire only when not already held, so repeated near readings do not
                        // stack acquisitions.
                        if (localWakeLock?.isHeld == true) {
                            return  //锁屏不处理
                        }
                        if (FloatVideoWindowManager.isRunning) {
                            return
                        }
                        if (rtcModel.isVideo) {
                            return //视频通话状态
                        }
                        // Acquired without a timeout; it stays held until a far reading or
                        // releaseSensor.
                        localWakeLock?.acquire() //开启锁屏
                    } else { // 远离手机
                        if (localWakeLock?.isHeld == true) {
                            // 默认不计数 一个release就注销
                            localWakeLock?.setReferenceCounted(false)
                            localWakeLock?.release() // 释放掉，开启屏幕
                        }
                    }
                }
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    @SuppressLint("InvalidWakeLockTag")
    private fun initPowerManager() {
        // Both services are fetched once here and reused by registerSensor and releaseSensor.
        sm = mContext.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        localPowerManager = mContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // The SuppressLint covers the plain tag string given to the wake lock.
        localWakeLock = localPowerManager?.newWakeLock(
            PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
            "MyPower"
        )
    }


    /**
     * 注册传感器
     */
    fun registerSensor() {
        // On devices without a proximity sensor nothing is registered, so the wake lock is never
        // acquired.
        val mSensor = sm?.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        if (mSensor != null) {
            sm?.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }


    /**
     * 释放传感器
     */
    fun releaseSensor() {
        // Releases a held wake lock first so the screen comes back on, then stops sensor delivery.
        if (sm != null) {
            if (localWakeLock != null) {
                if (localWakeLock?.isHeld == true) {
                    localWakeLock?.release()
                }
            }
            sm?.unregisterListener(mSensorListener)
        }
    }


    /**
     * True only when callType is exactly "caller"; it decides whether the join timeout runs,
     * whether receivers stay in the join message, whether busy and occupied-room checks apply, and
     * how long handlerIceConnect waits.
     */
    val isCaller: Boolean by lazy {
        rtcModel.callType == "caller"
    }
    /**
     * Falls back to an empty string when the model has no room id, so outgoing JSON always carries
     * a roomId string.
     */
    private val roomId: String by lazy {
        rtcModel.roomId ?: ""
    }
    /**
     * First receiver or null; onJoin looks for it in the server's busyReceivers list.
     */
    private val receiverId: String? by lazy {
        if ((rtcModel.receivers?.size ?: 0) > 0) {
            rtcModel.receivers!![0]
        } else {
            null
        }
    }
    /**
     * Read once from Settings.System under "android_id" and attached as deviceId to every outgoing
     * command.
     */
    private val deviceId = Settings.System.getString(mContext.contentResolver, "android_id")
    /**
     * The channel labeled DATA_CHANNEL_NAME: created locally in createPeerConnections or
     * onOtherReconnect, or received in Peer.onDataChannel; the timer sends its pings over
     * whichever channel is stored here.
     */
    private var dataChannel: DataChannel? = null
    /**
     * This device's socket id from the server's join or reconnect reply; createPeerConnections
     * skips it so no connection is made to itself.
     */
    private var myId: String? = null
    /**
     * Peer connections keyed by the remote socket id.
     */
    private val peers: HashMap<String, Peer> by lazy { HashMap() }
    private var factory: PeerConnectionFactory? = null
    /**
     * Last description created by any Peer; onCreateSuccess writes it and onSetSuccess reads it to
     * send the offer or answer text.
     */
    private var localSdp: SessionDescription? = null
    private var localMediaStream: MediaStream? = null
    /**
     * Built lazily by getRemoteRenderers as a one-element list holding remoteProxyRenderer;
     * cleared in closeInternal.
     */
    private var remoteRenderers: List<VideoSink>? = null
    /**
     * One STUN and two TURN entries; every RTCConfiguration built in createPeerConnection uses
     * this list.
     */
    private val iceServers: List<PeerConnection.IceServer> by lazy {
        listOf(
            PeerConnection.IceServer("stun:203.0.113.10:3478"),
            PeerConnection.IceServer.builder("turn:203.0.113.10:3478")
                .setUsername("<TURN_USERNAME>").setPassword("<TURN_PASSWORD>")
                .createIceServer(),
            PeerConnection.IceServer.builder("turn:203.0.113.10:3478")
                .setUsername("<TURN_USERNAME>").setPassword("<TURN_PASSWORD>")
                .createIceServer()
        )
    }
    /**
     * Tracks whether capture is paused so stopVideoSource and startVideoSource each act only once
     * per change.
     */
    private var videoCapturerStopped: Boolean = false
    internal var videoCapturer: VideoCapturer? = null
    private var localAudioTrack: AudioTrack? = null
    private var localVideoTrack: VideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var surfaceTextureHelper: SurfaceTextureHelper? = null
    /**
     * Remembered switches, so a track created later starts in the same enabled state the user last
     * chose.
     */
    private var enableAudio = true
    private var renderVideo = true
    /**
     * Starts from rtcModel.isVideo and becomes false when no camera capturer can be created or
     * when the call is switched to voice.
     */
    var videoCallEnabled: Boolean = rtcModel.isVideo
    /**
     * Lazy, so OfferToReceiveVideo is fixed by videoCallEnabled at the first offer or answer and a
     * later switch to voice does not change it; iceRestart asks every createOffer for fresh ICE
     * credentials, which the offer retries and reconnects rely on.
     */
    private val sdpMediaConstraints: MediaConstraints by lazy {
        MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("iceRestart", "true"))
            mandatory.add(
                MediaConstraints.KeyValuePair(
                    "OfferToReceiveAudio", "true"
                )
            )
            if (videoCallEnabled) {
                mandatory.add(
                    MediaConstraints.KeyValuePair(
                        "OfferToReceiveVideo", "true"
                    )
                )
            } else {
                mandatory.add(
                    MediaConstraints.KeyValuePair(
                        "OfferToReceiveVideo", "false"
                    )
                )
            }
        }
    }
    /**
     * One worker thread, so peer connection calls, peers map changes and capturer start, stop and
     * switch run one at a time in submission order.
     */
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }
    private val audioConstraints: MediaConstraints by lazy {
        MediaConstraints()
    }


    /**
     * Becomes true the first time a remote stream with audio or video arrives; sendCloseRoom marks
     * the close as "cancel" while it is false, and onConnected only sends reconnect when it is
     * true.
     */
    var isJoin: Boolean? = false

    var isSwitchCamera: Boolean = false

    private var closeEvent: Boolean = false
    private var isConnectSocket: Boolean = false
    private val closeEventLock = Any()

    /**
     * Reloads the stored personal info on every call; its token is sent as "sender" in outgoing
     * commands.
     */
    private var userInfo: UserInfo? = null
    private fun getUserInfo(): UserInfo? {
        userInfo = AppSharePre.getPersonalInfo()
        return userInfo
    }

    /**
     * The remoteProxyRenderer getter builds a renderer when the field is null, so the list it
     * creates holds one renderer.
     */
    private fun getRemoteRenderers(): List<VideoSink>? {
        if (remoteRenderers == null) {
            remoteRenderers = ArrayList<VideoSink>()
            (remoteRenderers as ArrayList<VideoSink>).add(remoteProxyRenderer!!)
        }
        return remoteRenderers
    }

    /**
     * Prefers the first front camera whose capturer can be created, then the first back one, and
     * records the facing in cameraInfo.isFront; returns null when no device yields a capturer. For
     * a phone with only a back camera the first loop finds nothing and isFront ends up false.
     */
    private fun createVideoCapturer(): VideoCapturer? {
        val enumerator = Camera1Enumerator(true)
        val deviceNames = enumerator.deviceNames
        if (deviceNames != null) {
            for (deviceName in deviceNames) {
                if (enumerator.isFrontFacing(deviceName)) {
                    val videoCapturer = enumerator.createCapturer(deviceName, null)
                    if (videoCapturer != null) {
                        cameraInfo.isFront = true
                        return videoCapturer
                    }
                }
            }
        }
        if (deviceNames != null) {
            for (deviceName in deviceNames) {
                if (!enumerator.isFrontFacing(deviceName)) {
                    val videoCapturer = enumerator.createCapturer(deviceName, null)
                    if (videoCapturer != null) {
                        cameraInfo.isFront = false
                        return videoCapturer
                    }
                }
            }
        }
        return null
    }

    /**
     * Builds the capture pipeline once: capturer, SurfaceTextureHelper, video source, capture at
     * 640x360 and 15 fps, then the track, which is cached and wired to localProxyRenderer. While
     * no track exists it returns null when video is off or no camera is found, and a missing
     * camera also turns videoCallEnabled off.
     */
    private fun getLocalVideoTrack(): VideoTrack? {
        if (localVideoTrack == null) {
            if (videoSource == null) {
                if (videoCapturer == null) {
                    videoCapturer = this.createVideoCapturer()
                }
                if (videoCapturer == null) {
                    videoCallEnabled = false
                }
                if (!videoCallEnabled)
                    return null
                if (surfaceTextureHelper == null) {
                    // The helper shares eglBaseContext so captured frames land in textures that
                    // the encoder and renderers can use.
                    surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBaseContext)
                }
                // The false argument marks the source as a camera rather than a screencast.
                videoSource = factory?.createVideoSource(false)
                videoCapturer?.initialize(surfaceTextureHelper, mContext, videoSource?.capturerObserver)
                videoCapturer?.startCapture(videoWidth, videoHeight, videoFps)
            }
            localVideoTrack = factory?.createVideoTrack(VIDEO_TRACK_ID, videoSource)
            localVideoTrack?.setEnabled(renderVideo)
            // Local frames always go through the proxy, so the UI can retarget views with
            // setTarget without touching the track.
            localVideoTrack?.addSink(localProxyRenderer)
            // The UI learns about the camera facing chosen in createVideoCapturer as soon as the
            // track exists.
            callBack.swapped(cameraInfo)
        }
        return localVideoTrack
    }

    /**
     * Never returns null: assigning null, as closeInternal does, only makes the next read build a
     * fresh renderer.
     */
    var localProxyRenderer: ProxyRenderer? = null
        get() {
            if (field == null) {
                field = ProxyRenderer()
            }
            return field
        }

    var remoteProxyRenderer: ProxyRenderer? = null
        get() {
            if (field == null) {
                field = ProxyRenderer()
            }
            return field
        }

    /**
     * Creates the audio source and track once with empty constraints and applies the last
     * enableAudio value.
     */
    private fun getLocalAudioTrack(): AudioTrack? {
        if (localAudioTrack == null) {
            if (audioSource == null)
                audioSource = factory?.createAudioSource(audioConstraints)
            localAudioTrack = factory?.createAudioTrack(AUDIO_TRACK_ID, audioSource)
            localAudioTrack?.setEnabled(enableAudio)
        }
        return localAudioTrack
    }

    /**
     * Creating this starts a HandlerThread named TAG; socket sends, message parsing, the ping loop
     * and offer retries run on it. disconnect quits its looper, after which posted work does not
     * run.
     */
    private val handler: Handler by lazy {
        val thread = HandlerThread(TAG)
        thread.start()
        Handler(thread.looper)
    }

    var second: Long = 0

    /**
     * isStartTimer is set by the first tick and never cleared, so the timer chain runs at most
     * once per helper.
     */
    private fun startTimerTask() {
        if (isStartTimer)
            return
        isEnd = false
        timer()
    }


    /**
     * 通话连接成功 客户端2秒发送一次
     */
    private fun timer() {
        // Each tick runs on a new thread: it adds 2 to dataChannelSecond, sends a ping over the
        // data channel, checks the counter, sleeps 2 s and starts the next tick. Peer.onMessage
        // resets the counter to 0, so it measures silence. Up to 6 the callback gets
        // onNetWorkState(false); above 6 it gets true and, at 10, 20, 30 and so on, a leave query
        // goes out, but only after a first data-channel message has arrived; above 100 the chain
        // stops and, again only after such a message, the call closes.
        var timerTask = Thread {
            try {
                if (isEnd) {
                    return@Thread
                }
                isStartTimer = true
                // Incremented before any check, so the first tick already sees 2.
                dataChannelSecond += 2
                dataChannel?.let {
                    val toJson = GsonHelper.toJson(DataChannelPingModel("AndroidText", "AndroidPing"))
                    val buffer = ByteBuffer.wrap(toJson.toByteArray())
                    it.send(DataChannel.Buffer(buffer, false))
                }
                if (dataChannelSecond <= 6) {
                    callBack.onNetWorkState(false)
                } else if (dataChannelSecond > 100) {
                    cancelTimerTask()
                    if (isDataChannelSupport) {
                        callBack.onJoinStatus(false)
                        callBack.onCloseRoom(MyApplication.getContext().getString(R.string.call_ended))
                    }
                } else if (dataChannelSecond > 6) {
                    if (isDataChannelSupport) {
                        // The counter moves in steps of 2 from 0, so only multiples of 10 pass
                        // this test; for example 10 s of silence sends the first leave query.
                        if (dataChannelSecond % 5 == 0) {
                            realLeave()
                        }
                        callBack.onNetWorkState(true)
                    }
                }
                Thread.sleep(2000)
                // The recursive call starts a fresh thread for the next tick; the chain ends only
                // when isEnd is seen or the counter passes 100.
                timer()
            } catch (e: Throwable) {
                throw e
            }
        }
        timerTask.start()
    }

    /**
     * Seconds of silence on the data channel, in steps of 2; reset in Peer.onMessage.
     */
    private var dataChannelSecond: Int = 0


    /**
     * Runs on the executor; capturers that are not CameraVideoCapturer are ignored, and the switch
     * result updates cameraInfo.isFront and notifies the UI.
     */
    fun switchCameraInternal() {
        executor.execute {
            (videoCapturer as? CameraVideoCapturer)?.switchCamera(object : CameraVideoCapturer.CameraSwitchHandler {
                override fun onCameraSwitchDone(isFrontCamera: Boolean) {
                    cameraInfo.isFront = isFrontCamera
                    callBack.swapped(cameraInfo)
                }

                override fun onCameraSwitchError(errorDescription: String?) {
                    reportError("switchCamera error: $errorDescription")
                }
            })
        }
    }

    /**
     * Exceptions from stopCapture are swallowed and the capturer is still marked stopped.
     */
    fun stopVideoSource() {
        executor.execute {
            if (!videoCapturerStopped) {
                try {
                    videoCapturer?.stopCapture()
                } catch (e: Exception) {

                }
                videoCapturerStopped = true
            }
        }
    }

    /**
     * Restarts capture with the same 640x360 at 15 fps, only when a previous stop was recorded.
     */
    fun startVideoSource() {
        executor.execute {
            if (videoCapturerStopped) {
                videoCapturer?.startCapture(
                    VideoChatHelper.videoWidth,
                    VideoChatHelper.videoHeight, VideoChatHelper.videoFps
                )
                videoCapturerStopped = false
            }
        }
    }

    /**
     * Time of the last accepted onConnected; a second open within 1000 ms is ignored.
     */
    private var lastNotifyTime: Long = 0

    /**
     * Entry point for the screen; initPeerAndLocalStream must have run first.
     */
    fun connect() {
        connectSocket()
    }

    /**
     * isConnectSocket turns true only after connecting succeeds, so later calls are ignored; the
     * caller also starts the 15-second join timeout before the socket is set up.
     */
    private fun connectSocket() {
        if (!isConnectSocket) {
            if (isCaller) {
                onSocketPollingConnecting()
            }
            handler.post {
                closeEvent = false
                connecting()
            }
        }
    }

    /**
     * 连接ws
     */
    private fun connecting() {
        try {
            val wsSchema = "wss://rtc.example/rtc_ws/ws"
            if (!isCaller) {
                wsSchema.startsWith("wss")
            }
            val setting = WebSocketSetting()
            Log.d("RTC_url", "rtc:$wsSchema")
            setting.setConnectUrl(wsSchema)//必填
            setting.setConnectTimeout(15 * 1000)//设置连接超时时间
            // A lost-connection timeout of 0 leaves keep-alive to this class's own ping loop.
            setting.setConnectionLostTimeout(0)//设置心跳间隔时间
            setting.setReconnectFrequency(10)//设置重连频率
            if (getDefault() == null) {
                WebSocketHandler.initGeneralWebSocket(TAG, setting)
            } else {
                getDefault()?.reconnect(setting)
            }
            getDefault()?.addListener(listener)
            state = WebSocketConnectionState.NEW
            isConnectSocket = true
        } catch (e: URISyntaxException) {
        }
    }

    /**
     * Returns the manager registered under TAG, or null once disconnectWs has removed it; every
     * send goes through ?. so sends after teardown are skipped.
     */
    fun getDefault(): WebSocketManager? {
        return WebSocketHandler.getWebSocket(TAG)
    }

    /**
     * Ticks once a second on the handler while the join has not succeeded. The first tick runs at
     * once, so socketSecond reaches 15 about 14 s later; the == test fires onCloseRoom and hangUp
     * only at that tick even though ticking goes on until the join succeeds.
     */
    fun onSocketPollingConnecting() {
        handler.post {
            socketSecond += 1
            if (!mySelfJoin) {
                if (socketSecond == 15) {
                    callBack.onCloseRoom(mContext.getString(R.string.connection_timed_out))
                    callBack.hangUp()
                }
                handler.postDelayed({ onSocketPollingConnecting() }, 1000)
            }
        }
    }

    /**
     * 连接状态回调
     */
    private val listener: SimpleListener = object : SimpleListener() {

        override fun onConnectFailed(e: Throwable?) {
            super.onConnectFailed(e)
            Log.e(TAG, "onConnectFailed" + e?.toString())
            // A failed connect closes the call with an empty message.
            callBack.onCloseRoom("")
        }

        override fun onConnected() {
            super.onConnected()
            Log.e(TAG, "onConnected11")
            if (System.currentTimeMillis() - lastNotifyTime < 1000) {
                return
            }
            lastNotifyTime = System.currentTimeMillis()
            Log.e(TAG, "onConnected222")
            state = WebSocketConnectionState.CONNECTED
            // isFirstJoin stays false until joinRoom runs, so the first open sends a join; later
            // opens send a reconnect only once media has flowed.
            if (!isFirstJoin) {
                joinRoom()
            } else {
                if (isJoin == true) {
                    sendReconnect()
                }
            }
        }

        override fun onDisconnect() {
            super.onDisconnect()
            Log.e(TAG, "onDisconnect")
            // With CLOSED set, onMessage drops messages until the socket opens again.
            state = WebSocketConnectionState.CLOSED
        }

        override fun <T : Any?> onMessage(message: String, data: T) {
            super.onMessage(message, data)
            handler.post {
                // The state is checked when the posted work runs, not when the message arrived.
                if (state != WebSocketConnectionState.CONNECTED && state != WebSocketConnectionState.REGISTERED) {
                    return@post
                }
                try {
                    val json = JSONObject(message)
                    val cmd = json.optString("cmd")
                    // Unknown commands are ignored; a missing key or bad JSON in any handler is
                    // caught below and the raw message is logged.
                    when (cmd) {
                        "call" -> onCall(json)
                        "join" -> onJoin(json)
                        "new_peer" -> onNewPeer(json)
                        "offer" -> onOffer(cmd, json)
                        "answer" -> onAnswer(cmd, json)
                        "ice_candidate" -> onCandidate(json)
                        "remove_peer" -> onRemovePeer(json)
                        "swapped" -> onSwapped()
                        "ping" -> onPing()
                        "pong" -> LogUtils.e("pong", "pong~~~~~~~~~~~~~~~")
                        "is_leave" -> onLeave(json)
                        "leave" -> onRealLeave(json)
                        "onceSend" -> onOnceSend(json)
                        "systemBusy" -> callBack.onCloseRoom(MyApplication.getInstance().getString(R.string.line_busy_call_not_received))
                        "cancel" -> {
                            Log.e(TAG, json.toString())
                            callBack.onJoinStatus(false)
                            callBack.onCloseRoom(MyApplication.getInstance().getString(R.string.the_other_party_has_left))
                        }
                        "error" -> {
                            onError(json)
                        }
                        "reconnect" -> {
                            onReconnect(json)
                        }

                        "other_reconnect" -> {
                            onOtherReconnect(json)
                        }
                    }

                } catch (e: Exception) {
                    LogUtils.e(TAG, message)
                }
            }
        }
    }

    /**
     * Re-sends the is_leave query; onLeave and onReconnect post it after 1000 ms and disconnect
     * removes pending posts.
     */
    private val runnable = object : Runnable {
        override fun run() {
            isLeave()
        }

    }

    /**
     * Maps the server's errorCmd to a close message; join_error instead sets up the Signal session
     * and joins again, and call_error takes no action. A missing errorCmd throws and is caught in
     * onMessage.
     */
    private fun onError(json: JSONObject) {
        val errorCmd = json.getString("errorCmd")
        if (errorCmd == RTCError.user_banned_error.type) {
            callBack.onCloseRoom(mContext.getString(R.string.the_other_black_list))
        } else if (errorCmd == RTCError.friend_delete_me.type) {
            if (rtcModel.isAudio) {
                callBack.onCloseRoom(mContext.getString(R.string.the_other_not_add_you_can_not_audio))
            } else {
                callBack.onCloseRoom(mContext.getString(R.string.the_other_not_add_you_can_not_video))
            }
        } else if (errorCmd == RTCError.login_other_error.type) {
            callBack.onCloseRoom(
                mContext.getString(
                    R.string.your_account_has_been_logged_in_at_another_terminal_please_log_in_again
                )
            )
        } else if (errorCmd == RTCError.join_error.type) {
            onJoinError(json)
        } else if (errorCmd == RTCError.call_error.type) {

        }
    }

    /**
     * The server returns the other side's key bundle: an empty identity key ends here; otherwise a
     * session to device 1 of the first receiver is built, the remote identity key and cryptoType 3
     * are stored on rtcModel, and the join is sent again with them.
     */
    private fun onJoinError(json: JSONObject) {
        val identityKeyMap = json.getString("identityKeyMap")
        val response = Gson().fromJson(identityKeyMap, FriendCryptoResponse::class.java)
        if (response.identityKey.isNullOrEmpty()) {
            return
        }
        val oneTimeKey = response.oneTimeKey
        val partner = ChatPartner(
            response.identityKey,
            ChatPartner.OneTimeKey(oneTimeKey?.keyId, oneTimeKey?.publicKey),
            response.signedKey,
            response.signedKeyId,
            response.signedKeySign,
            1
        )
        SignalWrapper.initSession(
            MyApplication.getInstants().getMyStore(),
            partner,
            SignalProtocolAddress(rtcModel.receivers?.get(0), 1)
        )
        rtcModel.remoteIdentityKey = response.identityKey
        rtcModel.cryptoType = 3
        joinRoom()
    }

    /**
     * isAnswer is set by onAnswer and isOffer by onOffer; either one stops the offer retry loop.
     */
    private var isAnswer: Boolean = false

    private var isOffer = false
    private var offerCount: Int = 0


    /**
     * Retry loop on the handler thread: each run sends offers to every peer and reschedules itself
     * after CREATE_OFFER_DELAY_TIME, stopping once an answer or a remote offer has been seen.
     * Traced: offerCount goes 1, 2, 3 at 0 s, 3 s and 6 s, and the run at 9 s finds 3 and closes
     * the call with an empty message.
     */
    private fun handlerCreateOffers() {
        handler.post(object : Runnable {
            override fun run() {
                if (isAnswer) {
                    return
                }
                if (isOffer) {
                    return
                }
                if (offerCount == CREATE_OFFER_RECONNECT_LIMIT_COUNT) {
                    callBack.onCloseRoom("")
                    return
                }
                LogUtils.e(TAG, "handlerCreateOffers: offerCount: $offerCount")
                offerCount += 1
                createOffers()
                handler.postDelayed({
                    handlerCreateOffers()
                }, CREATE_OFFER_DELAY_TIME)
            }
        })
    }

    /**
     * Set by cancelTimerTask; the timer chain ends at its next tick.
     */
    private var isEnd = false

    private fun cancelTimerTask() {
        isEnd = true
    }

    /**
     * Asks the server whether the other side has left; the answer comes back as "is_leave" and
     * goes to onLeave.
     */
    private fun isLeave() {
        val model = rtcModel.copy()
        handler.post {
            model.cmd = "is_leave"
            model.deviceId = deviceId
            val json = JSON.toJSONString(model)
            Log.e(TAG, "isLeave:$json")
            getDefault()?.send(json)
        }
    }

    /**
     * A reply with leave true increments isLeaveCount and asks again 1 s later, and once the count
     * passes 10 the call closes; a false or missing flag stops the polling. After onReconnect sets
     * the count to 1, ten more true replies bring it to 11 and end the call.
     */
    private fun onLeave(json: JSONObject) {
        Log.e(TAG, json.toString())
        executor.execute {
            if (json.has("leave") && json.getBoolean("leave")) {
                isLeaveCount += 1
                if (isLeaveCount > 10) {
                    callBack.onJoinStatus(false)
                    callBack.onCloseRoom(mContext.getString(R.string.the_other_party_has_left))
                } else {
                    handler.postDelayed(runnable, 1000)
                }
            }
        }
    }

    private var isLeaveCount: Int = 0

    /**
     * Reply to the query sent by realLeave; a true flag ends the call at once.
     */
    private fun onRealLeave(json: JSONObject) {
        Log.e(TAG, json.toString())
        executor.execute {
            if (json.has("leave") && json.getBoolean("leave")) {
                callBack.onJoinStatus(false)
                callBack.onCloseRoom(mContext.getString(R.string.the_other_party_has_left))
            }
        }
    }

    /**
     * Resets the retry state and starts handlerCreateOffers; the caller starts at once while the
     * callee waits 1500 ms.
     */
    fun handlerIceConnect() {
        isAnswer = false
        isOffer = false
        offerCount = 0
        var delayTime = 1500L
        if (isCaller) {
            delayTime = 0
        }
        handler.postDelayed({
            handlerCreateOffers()
        }, delayTime)
    }


    /**
     * Sent directly from the calling thread rather than through the handler.
     */
    fun sendBusy() {
        val model = rtcModel.copy()
        model.cmd = "systemBusy"
        model.deviceId = deviceId
        getDefault()?.send(JSON.toJSONString(model))
    }


    /**
     * 询问对方是否仍在通话中
     */
    private fun realLeave() {
        val model = rtcModel.copy()
        handler.post {
            model.cmd = "leave"
            model.deviceId = deviceId
            val json = JSON.toJSONString(model)
            Log.e(TAG, "leave:$json")
            getDefault()?.send(json)
        }
    }

    /**
     * The server confirmed this device's reconnect with a new socket id. All peer connections and
     * the data channel are closed and a single Peer is rebuilt under the last key iterated, with
     * the local stream added but no data channel created here; is_leave polling restarts with the
     * count at 1.
     */
    private fun onReconnect(json: JSONObject) {
        val mySocketId = json.getString("mySocketId")
        LogUtils.e(TAG, "onReconnect:$json")
        if (mySocketId.isNullOrEmpty()) {
            return
        }
        isLeaveCount = 1
        handler.postDelayed(runnable, 1000)
        myId = mySocketId
        dataChannel?.close()
        dataChannel = null
        executor.execute {
            // 关闭所有旧连接，并为最后一个连接 id 重新建立连接
            var socketId = ""
            peers.keys.forEach {
                socketId = it
                val peer = peers[it]
                peer?.pc?.close()
                peer?.pc?.dispose()
                peer?.pc = null
            }
            Log.e(TAG, "onReconnect$socketId")
            peers.clear()
            val peer = Peer(socketId)
            peer.pc?.addStream(localMediaStream)
            peers[socketId] = peer
        }
    }

    /**
     * The other side rejoined under a new socket id: when oldSocketId is known and socketId is
     * new, the old connection is disposed, a Peer with a fresh data channel replaces it and
     * iceReconnect sends new offers.
     */
    private fun onOtherReconnect(json: JSONObject) {
        executor.execute {
            Log.e(TAG, "onOtherReconnect$isIceFaild")
            val socketId = json.getString("socketId")
            val oldSocketId = json.getString("oldSocketId")
            peers.forEach {
                Log.e(TAG, it.key)
            }
            dataChannel?.close()
            dataChannel = null
            if (peers.containsKey(oldSocketId)) {
                val oldPeer = peers[oldSocketId]
                if (oldPeer != null) {
                    oldPeer.pc?.close()
                    oldPeer.pc?.dispose()
                    oldPeer.pc = null
                    peers.remove(oldSocketId)
                    if (!peers.containsKey(socketId)) {
                        val peer = Peer(socketId)
                        peer.pc?.addStream(localMediaStream)
                        dataChannel = peer.createDataChannel(DATA_CHANNEL_NAME)
                        dataChannel?.registerObserver(peer)
                        LogUtils.d(TAG, "onOtherReconnect 新加入成功$socketId")
                        peers[socketId] = peer
                        LogUtils.d(TAG, "onOtherReconnect 新加入成功")
                        iceReconnect()
                    }
                }
            }
        }
    }

    /**
     * Restarts the ping loop and sends offers to every peer; the iceRestart constraint makes each
     * offer start ICE again.
     */
    private fun iceReconnect() {
        Log.e(TAG, "iceReconnect")
        isReconnect = false
        pingPolling()
        createOffers()
    }

    /**
     * Every 2000 ms while pingPolling is true, posts a ping carrying deviceId, sender token and
     * mySocketId; when the socket is not CONNECTED or REGISTERED nothing is sent but the loop
     * keeps rescheduling.
     */
    private fun pingPolling() {
        handler.post(object : Runnable {
            override fun run() {
                if (!pingPolling)
                    return
                val json = JSONObject()
                jsonPut(json, "cmd", "ping")
                jsonPut(json, "deviceId", deviceId)
                jsonPut(json, "sender", getUserInfo()?.token ?: "")
                jsonPut(json, "mySocketId", myId ?: "")
                delay = 2000
                if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.REGISTERED) {
                    try {
                        getDefault()?.send(json.toString())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                handler.postDelayed({ pingPolling() }, delay)
            }
        })
    }

    /**
     * Lets onPing start the loop only on the first server ping.
     */
    private var isFirstPing = false
    private var delay: Long = 0

    private fun onPing() {
        pingPolling = true
        if (!isFirstPing) {
            isFirstPing = true
            pingPolling()
        }
    }

    /**
     * isFirstJoin is set before posting so a later socket open sends reconnect instead; the callee
     * strips receivers from its join, and the state becomes REGISTERED right after the send.
     */
    private fun joinRoom() {
        isFirstJoin = true
        val model = rtcModel.copy()
        handler.post {
            model.cmd = "join"
            model.deviceId = deviceId
            if (!isCaller) {
                model.receivers = null
            }
            val json = JSON.toJSONString(model)
            Log.e(TAG, "JoinMode:$json")
            getDefault()?.send(json)
            state = WebSocketConnectionState.REGISTERED
        }
    }

    /**
     * Debounced by 1000 ms with its own timestamp, separate from the onConnected debounce; built
     * and sent on the executor.
     */
    private fun sendReconnect() {
        if (System.currentTimeMillis() - lastNotifyTime2 < 1000) {
            return
        }
        lastNotifyTime2 = System.currentTimeMillis()
        executor.execute {
            val json = JSONObject()
            jsonPut(json, "cmd", "reconnect")
            jsonPut(json, "mySocketId", myId ?: "")
            jsonPut(json, "roomId", roomId)
            jsonPut(json, "deviceId", deviceId)
            jsonPut(json, "sender", getUserInfo()?.token ?: "")
            LogUtils.e(TAG, "sendReconnect:mySocketId=${myId ?: ""}, roomId=$roomId")
            getDefault()?.send(json.toString())
        }


    }

    private var lastNotifyTime2: Long = 0

    /**
     * 发送通知
     */
    private fun sendPush() {
        // Builds a fresh "call" command rather than copying rtcModel; the nested post puts the
        // send behind anything queued on the handler while the outer post was waiting.
        handler.post {
            val model = RtcModel()
            handler.post {
                model.apply {
                    cmd = "call"
                    deviceId = this@VideoChatHelper.deviceId
                    roomId = this@VideoChatHelper.roomId
                    sender = getUserInfo()?.token ?: ""
                    type = rtcModel.type ?: ""
                    receivers = rtcModel.receivers
                    remoteIdentityKey = rtcModel.remoteIdentityKey
                    // The stored "language" preference, defaulting to "other", is mapped to a
                    // supported language for the push.
                    language = AppLanguageUtils.getSupportLanguage(
                        SharedDataTool.getString(MyApplication.getContext(), "language", "other")
                    )
                }
                val json = JSON.toJSONString(model)
                Log.e(TAG, "call roomId=${model.roomId}")
                getDefault()?.send(json)
            }
        }

    }

    /**
     * Passes the server's id on with true as the first argument, whatever the call type.
     */
    private fun onCall(json: JSONObject) {
        LogUtils.e(TAG, "onCall$json")
        val id = json.getString("id")
        callBack.onPush(true, id)
    }

    /**
     * The join reply gives this device's socketId, the ids already in the room (otherIds) and
     * busyReceivers; a missing key throws here and is caught in onMessage. The rest runs on the
     * executor: the caller stops when its receiver is busy or the room already holds others, and
     * the callee honours the swapped and cancel flags.
     */
    private fun onJoin(json: JSONObject) {
        myId = json.getString("socketId")
        val connectionIds = json.getJSONArray("otherIds")
        val busyReceivers = json.getJSONArray("busyReceivers")
        executor.execute {
            if (isCaller) {
                if ((busyReceivers != null && busyReceivers.length() > 0) &&
                    JSON.parseArray(
                        busyReceivers.toString(),
                        String::class.java
                    ).contains(receiverId)
                ) {

                    callBack.onCloseRoom(MyApplication.getInstance().getString(R.string.other_party_is_busy))
                    return@execute
                }
                if ((connectionIds?.length() ?: 0) > 0) {
                    callBack.onCloseRoom(MyApplication.getInstance().getString(R.string.server_data_is_abnormal))
                    return@execute
                }
            } else {
                try {
                    if (json.getBoolean("swapped")) {
                        onSwapped()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    if (json.has("cancel") && json.getBoolean("cancel")) {
                        callBack.onCloseRoom(MyApplication.getInstance().getString(R.string.the_other_party_has_left))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // An empty otherIds means nobody else is in the room yet, so a call push goes out.
            if (connectionIds != null && connectionIds.length() == 0) {
                sendPush()
            }
            // Connections are created and given the local stream before mySelfJoin is set, which
            // stops the join timeout.
            createPeerConnections(connectionIds)
            addStream()
            mySelfJoin = true
            if (isCreateOffers) {
                createOffers()
            }
            if (isVoiceToggleCreateOffers) {
                callBack.onCalleeVoiceToggle()
            }
            pingPolling()
        }

    }

    /**
     * Records a chat message for a call that arrived while this device was busy; type "video" maps
     * to rtc_video and anything else to rtc_audio.
     */
    private fun onOnceSend(json: JSONObject) {
        try {
            val roomId = json.getString("roomId")
            val type = json.getString("type")
            val id = json.getLong("id")
            val messageType = if (type == "video") "rtc_video" else "rtc_audio"
            val senderId = json.getString("sender")
            ChatHelper.createMessage(
                MyApplication.getInstance().getString(R.string.line_busy_call_received),
                messageType,
                senderId,
                roomId,
                id.toString()
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Someone joined after this device; the peer gets the local stream but no data channel, since
     * the joining side creates one in createPeerConnections and it arrives in Peer.onDataChannel.
     * A socket id already in the map is left as it is.
     */
    private fun onNewPeer(json: JSONObject) {
        val socketId = json.getString("socketId")
        if (socketId.isNullOrEmpty()) {
            return
        }
        executor.execute {
            if (!peers.containsKey(socketId)) {
                val peer = Peer(socketId)
                peer.pc?.addStream(localMediaStream)
                LogUtils.d(TAG, "onNewPeer 新加入成功$socketId")
                peers[socketId] = peer
                LogUtils.d(TAG, "onNewPeer 新加入成功")
            }
            logConnectId("onNewPeer")
        }
    }


    /**
     * Shared by all peers: onOffer sets callee and createOffers sets caller, and onSetSuccess
     * reads it to choose between sending an offer and sending an answer.
     */
    private var role: ChatVideoType? = null

    enum class ChatVideoType {
        videoTypeCaller,
        videoTypeCallee
    }

    /**
     * The candidate is built before the id check, so a message missing id, label or candidate
     * fails in onMessage; a candidate for an unknown peer is only logged.
     */
    private fun onCandidate(json: JSONObject) {
        val candidate = toJavaCandidate(json)
        val socketId = json.getString("socketId")
        if (socketId.isNullOrEmpty()) {
            return
        }
        executor.execute {
            if (peers.containsKey(socketId)) {
                peers[socketId]?.pc?.addIceCandidate(candidate)
            } else {
                LogUtils.d(TAG, "onCandidate peer为null")
            }
        }
    }

    private var isFirstJoin = false


    /**
     * The cmd text "answer" becomes the ANSWER type through fromCanonicalForm, and the SDP text
     * comes from decryptSdp. Setting it with the Peer as observer leads to onSetSuccess; a known
     * peer also sets isAnswer, which stops the offer retry loop.
     */
    private fun onAnswer(type: String, json: JSONObject) {
        val sessionDescription =
            SessionDescription(SessionDescription.Type.fromCanonicalForm(type), decryptSdp(json))
        val socketId = json.getString("socketId")
        LogUtils.d(TAG, "onAnswer---------$socketId")
        executor.execute {
            val peer = peers[socketId]
            val pc = peer?.pc
            LogUtils.d(TAG2, "6.onAnswer" + pc?.signalingState())
            pc?.setRemoteDescription(peer, sessionDescription)
            logConnectId("onAnswer")
            if (peer == null) {
                LogUtils.e(TAG, "onAnswer peer为null")
            } else {
                isAnswer = true
                isIceFaild = false
                LogUtils.d(TAG, "onAnswer peer连接执行")
            }
        }
    }

    /**
     * Set by the owning screen before the join reply; onJoin then sends offers right away and, for
     * the second flag, reports a voice toggle.
     */
    var isCreateOffers: Boolean = false

    var isVoiceToggleCreateOffers: Boolean = false


    /**
     * isOffer is set before the id check, so even an ignored offer stops the local offer retries.
     * Setting the remote offer leads onSetSuccess into HAVE_REMOTE_OFFER, which creates the
     * answer.
     */
    private fun onOffer(type: String, json: JSONObject) {
        val sessionDescription =
            SessionDescription(SessionDescription.Type.fromCanonicalForm(type), decryptSdp(json))
        isOffer = true
        val socketId = json.getString("socketId")
        if (socketId.isNullOrEmpty()) {
            return
        }
        executor.execute {
            logConnectId("onOffer")
            val peer = peers[socketId]
            if (peer != null) {
                val peerConnection = peer.pc
                role = ChatVideoType.videoTypeCallee
                peerConnection?.setRemoteDescription(peer, sessionDescription)
                LogUtils.d(TAG, "onOffer peer连接执行")
            } else {
                LogUtils.e(TAG, "onOffer peer为null")
            }
        }
    }

    /**
     * The other side switched to voice; the type check makes a repeated message a no-op.
     */
    private fun onSwapped() {
        LogUtils.d(TAG, "swapped voice")
        if (rtcModel.type != "audio") {
            rtcModel.type = "audio"
            videoCallEnabled = false
            setVideoEnabled(false)
            callBack.onSwappedVoice()
            callBack.onSwappedFeeds(true, localProxyRenderer, remoteProxyRenderer)
        }
    }

    /**
     * Local switch to voice: the other side receives "swapped" and runs its onSwapped, while this
     * side calls no callbacks.
     */
    fun sendSwappedVoice() {
        rtcModel.type = "audio"
        val json = JSONObject()
        jsonPut(json, "cmd", "swapped")
        jsonPut(json, "roomId", roomId)
        jsonPut(json, "socketId", myId ?: "")
        jsonPut(json, "deviceId", deviceId)
        jsonPut(json, "sender", getUserInfo()?.token ?: "")
        getDefault()?.send(json.toString())
        setVideoEnabled(false)
        videoCallEnabled = false
    }

    /**
     * Closes and disposes the departing peer's connection before dropping it from the map; an
     * empty socket id is ignored.
     */
    private fun onRemovePeer(json: JSONObject) {
        LogUtils.e(TAG, "onRemovePeer")
        val socketId = json.getString("socketId")
        if (socketId.isNullOrEmpty()) {
            return
        }
        executor.execute {
            peers[socketId]?.pc?.close()
            peers[socketId]?.pc?.dispose()
            peers.remove(socketId)
            peers.clear()
            logConnectId("onRemovePeer")
            if (peers.size == 0) {
                callBack.onJoinStatus(false)
                callBack.onCloseRoom(MyApplication.getInstance().getString(R.string.the_other_party_has_left))
            }
        }
    }

    /**
     * Key mapping matches onIceCandidate: id is the sdpMid, label the m-line index and candidate
     * the SDP line.
     */
    private fun toJavaCandidate(json: JSONObject): IceCandidate {
        return IceCandidate(json.getString("id"), json.getInt("label"), json.getString("candidate"))
    }

    /**
     * Turns the checked JSONException into a RuntimeException so callers need no try block.
     */
    private fun jsonPut(json: JSONObject, key: String, value: Any) {
        try {
            json.put(key, value)
        } catch (e: JSONException) {
            throw RuntimeException(e)
        }
    }

    /**
     * Each readable id other than myId gets a Peer and a data channel; the dataChannel field keeps
     * only the last one created, and unreadable entries are logged and skipped.
     */
    private fun createPeerConnections(connectionIds: JSONArray) {
        var id: String?
        for (i in 0 until connectionIds.length()) {
            id = null
            try {
                id = connectionIds.getString(i)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            if (id == null) {
                LogUtils.e(TAG, "错误：获取connectionId失败！")
                continue
            }
            if (id != myId) {
                val peer = Peer(id)
                dataChannel = peer.createDataChannel(DATA_CHANNEL_NAME)
                dataChannel?.registerObserver(peer)
                peers[id] = peer
                logConnectId("join")
            }
        }
    }

    /**
     * Logs every peer id followed by a comma; two peers a and b produce "a,b,".
     */
    private fun logConnectId(event: String) {
        val buffer = StringBuffer()
        for (entry in peers.entries) {
            buffer.append(entry.value.connectId)
            buffer.append(",")
        }
        LogUtils.d(TAG, "$event------>connectSocketId=$buffer")
    }

    /**
     * Video is added only when enabled and a camera track exists, and audio is added in every
     * case; both getters cache, so the second getLocalVideoTrack call returns the same track.
     */
    private fun createLocalStream() {
        localMediaStream = null
        localMediaStream = factory?.createLocalMediaStream("ARDAMS")
        if (videoCallEnabled && getLocalVideoTrack() != null) {
            localMediaStream?.addTrack(getLocalVideoTrack())
        }
        localMediaStream?.addTrack(getLocalAudioTrack())
    }


    /**
     * Adds the current local stream to every peer connection; nothing is added when the stream is
     * null, and a failure on one peer does not stop the others.
     */
    private fun addStream() {
        for (entry in peers.entries) {
            val pc: PeerConnection? = entry.value.pc
            val stream = localMediaStream
            if (stream == null) {
                LogUtils.e(TAG, "添加本地流时，本地流为空")
                continue
            }
            if (pc != null) {
                try {
                    pc.addStream(stream)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Set true by createOffers and by a FAILED ICE state, false by an answer or a CONNECTED ICE
     * state.
     */
    private var isIceFaild: Boolean = false
    /**
     * One remote participant: it observes its own PeerConnection, the SDP operations run on it and
     * its data channel. pc is created at construction and is null when the factory is missing or
     * creation throws.
     */
    inner class Peer(val connectId: String) : SdpObserver, PeerConnection.Observer,
        DataChannel.Observer {
        var pc: PeerConnection? = createPeerConnection(this)

        /**
         * Ordered delivery; returns null when the connection could not be created.
         */
        fun createDataChannel(name: String): DataChannel? {
            val init = DataChannel.Init()
            init.ordered = true//是否有序传递  默认true
            return pc?.createDataChannel(name, init)
        }

        /**
         * Stores the new description in the shared localSdp and applies it on the executor with
         * this Peer as observer, which leads back to onSetSuccess.
         */
        override fun onCreateSuccess(sessionDescription: SessionDescription?) {
            localSdp = sessionDescription
            executor.execute { pc?.setLocalDescription(this@Peer, localSdp) }
        }

        /**
         * Called after each local or remote description is applied; the signaling state tells
         * which one. Caller: createOffer, set local, HAVE_LOCAL_OFFER, send offer. Callee: remote
         * offer set, HAVE_REMOTE_OFFER, createAnswer, set local answer, STABLE, send answer. When
         * the caller applies the remote answer the state is also STABLE, but its role sends
         * nothing.
         */
        override fun onSetSuccess() {
            handler.post(object : Runnable {
                override fun run() {
                    when (pc?.signalingState()) {
                        PeerConnection.SignalingState.HAVE_LOCAL_OFFER -> {
                            if (role == ChatVideoType.videoTypeCallee) {
                                val json = JSONObject()
                                jsonPut(json, "cmd", "answer")
                                jsonPut(json, "sdp", localSdp?.description ?: "")
                                // Adds cryptoSdp and cryptoType when the room is encrypted; the
                                // receiving side picks them up in decryptSdp.
                                encryptSdp(json, localSdp?.description ?: "")
                                jsonPut(json, "roomId", roomId)
                                jsonPut(json, "deviceId", deviceId)
                                jsonPut(json, "sender", getUserInfo()?.token ?: "")
                                // socketId names the target peer so the server can route the
                                // message.
                                jsonPut(json, "socketId", connectId)
                                getDefault()?.send(json.toString())
                                LogUtils.d(
                                    TAG,
                                    "5_1.sendAnwer调用" + pc?.signalingState().toString()
                                )
                            } else if (role == ChatVideoType.videoTypeCaller) {
                                val json = JSONObject()
                                jsonPut(json, "cmd", "offer")
                                jsonPut(json, "sdp", localSdp?.description ?: "")
                                encryptSdp(json, localSdp?.description ?: "")
                                jsonPut(json, "socketId", connectId)

                                jsonPut(json, "roomId", roomId)
                                jsonPut(json, "deviceId", deviceId)
                                jsonPut(json, "sender", getUserInfo()?.token ?: "")

                                getDefault()?.send(json.toString())
                                LogUtils.d(TAG, "2.sendOffer调用" + pc?.signalingState().toString())
                            }
                        }
                        PeerConnection.SignalingState.HAVE_REMOTE_OFFER -> {
                            LogUtils.d(
                                TAG,
                                "4.createAnswer调用" + pc?.signalingState().toString()
                            )
                            // The answer uses the same constraints as the offers.
                            pc?.createAnswer(this@Peer, sdpMediaConstraints)
                        }
                        PeerConnection.SignalingState.STABLE -> {
                            if (role == ChatVideoType.videoTypeCallee) {
                                val json = JSONObject()
                                jsonPut(json, "cmd", "answer")
                                jsonPut(json, "sdp", localSdp?.description ?: "")
                                encryptSdp(json, localSdp?.description ?: "")
                                jsonPut(json, "socketId", connectId)
                                jsonPut(json, "roomId", roomId)
                                jsonPut(json, "deviceId", deviceId)
                                jsonPut(json, "sender", getUserInfo()?.token ?: "")
                                getDefault()?.send(json.toString())
                                LogUtils.d(
                                    TAG,
                                    "5_2.sendAnwer调用" + pc?.signalingState().toString()
                                )
                            }
                        }
                        else -> {
                        }
                    }
                }

            })
        }

        /**
         * SDP failures are only logged; the offer retry loop is what tries again.
         */
        override fun onCreateFailure(error: String?) {
            reportError("createSDP error: $error")
        }

        override fun onSetFailure(error: String?) {
            Log.e(TAG, "onSetFailure")
            reportError("setSDP error: $error")
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState?) {
            LogUtils.d(TAG, "onSignalingChange" + state)
        }

        /**
         * Every state goes to the callback on the executor; FAILED sets isIceFaild and calls
         * createOffersFlag.
         */
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            Log.e(TAG, "IceConnectionState: $state")
            executor.execute {
                callBack.onConnectionChange(state)
                when (state) {
                    PeerConnection.IceConnectionState.CONNECTED -> {
                        isIceFaild = false
                    }
                    PeerConnection.IceConnectionState.FAILED -> {
                        isIceFaild = true
                        createOffersFlag()
                    }
                    else -> {
                    }
                }
            }


        }

        override fun onIceConnectionReceivingChange(receiving: Boolean) {
            LogUtils.d(TAG, "IceConnectionReceiving changed to $receiving")

        }

        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
            LogUtils.d(TAG, "IceGatheringState: $state")
        }

        /**
         * Each local candidate is sent from the handler thread; a null candidate would go out as
         * label 0 with empty strings.
         */
        override fun onIceCandidate(candidate: IceCandidate?) {
            handler.post(object : Runnable {
                override fun run() {
                    val json = JSONObject()
                    jsonPut(json, "cmd", "ice_candidate")
                    jsonPut(json, "label", candidate?.sdpMLineIndex ?: 0)
                    jsonPut(json, "id", candidate?.sdpMid ?: "")
                    jsonPut(json, "candidate", candidate?.sdp ?: "")

                    jsonPut(json, "socketId", connectId)
                    jsonPut(json, "roomId", roomId)
                    jsonPut(json, "deviceId", deviceId)
                    jsonPut(json, "sender", getUserInfo()?.token ?: "")
                    getDefault()?.send(json.toString())
                }
            })

        }

        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {


        }

        /**
         * Turns on remote audio, rejects streams with more than one audio or video track, and then
         * takes the video branch when there is exactly one video track or the audio branch
         * otherwise. A voice call with one audio and no video track takes the second branch, which
         * only marks the call joined.
         */
        override fun onAddStream(stream: MediaStream?) {
            LogUtils.d(TAG, "onAddStream已执行")
            executor.execute {
                if (stream != null) {
                    val audioTracks = stream.audioTracks
                    if (audioTracks != null) {
                        for (track in audioTracks) {
                            track.setEnabled(true)
                        }
                    }
                }

                if (stream != null) {
                    stream.audioTracks?.size
                }
                // A missing connection means this peer was never set up, so the stream is left
                // alone.
                if (pc == null) {
                    return@execute
                }
                if ((stream?.audioTracks?.size
                        ?: 0) > 1 || (stream?.videoTracks?.size ?: 0) > 1
                ) {
                    reportError("Weird-looking steam:$stream")
                    return@execute
                }
                if (stream != null) {
                    val videoTracks: MutableList<VideoTrack>? = stream.videoTracks
                    if (videoTracks != null && videoTracks.size == 1) {
                        // Video call..
                        remoteVideoTrack = stream.videoTracks[0]
                        remoteVideoTrack?.setEnabled(renderVideo)
                        getRemoteRenderers()?.forEach { videoSink ->
                            remoteVideoTrack?.addSink(videoSink)
                        }
                        // isJoin goes from false to true only once, so the timer and
                        // onJoinStatus(true) fire once per helper.
                        if (isJoin == false) {
                            isJoin = true
                            startTimerTask()
                            callBack.onJoinStatus(true)
                        }
                        // A new remote video always starts with the full-screen flag off.
                        callBack.swapped(cameraInfo.apply { isFull = false })
                        LogUtils.d(TAG, "onAddStream videoTracks已执行")
                        return@execute
                    }
                }
                if (stream != null) {
                    val audioTracks = stream.audioTracks
                    if (audioTracks != null && audioTracks.size == 1) {
                        LogUtils.d(TAG, "onAddStream audioTracks已执行")
                        if (stream.audioTracks[0] != null) {
                            if (isJoin == false) {
                                isJoin = true
                                startTimerTask()
                                callBack.onJoinStatus(true)
                            }
                        }
                        // Audio call..
                    }
                }
            }
        }

        /**
         * Only drops the reference; the renderers keep their sinks.
         */
        override fun onRemoveStream(stream: MediaStream?) {
            executor.execute { remoteVideoTrack = null }
        }

        /**
         * The callee receives the caller's channel here; only one with the agreed label is kept
         * and observed, so its messages reach onMessage.
         */
        override fun onDataChannel(dataChannel: DataChannel) {
            Log.e(TAG, "onDataChannel")
            if (dataChannel.label() == DATA_CHANNEL_NAME) {
                this@VideoChatHelper.dataChannel = dataChannel
                this@VideoChatHelper.dataChannel?.registerObserver(this)
            }
        }

        override fun onRenegotiationNeeded() {

        }

        override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}

        override fun onBufferedAmountChange(previousAmount: Long) {
        }

        override fun onStateChange() {
        }

        /**
         * Any message resets the silence counter and marks the channel as working, which lets the
         * timer report network state and send leave queries.
         */
        override fun onMessage(buffer: DataChannel.Buffer) {
            try {
                dataChannelSecond = 0
                isDataChannelSupport = true
                val data = buffer.data
                val bytes = ByteArray(data.remaining())
                data[bytes]
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            Log.e(TAG, "connectionState: $newState")
        }
    }

    fun createOffersFlag() {
        getDefault()?.isConnect
    }

    /**
     * Sets role to caller and sends an offer on every peer; the iceRestart constraint makes each
     * offer restart ICE.
     */
    fun createOffers() {
        isIceFaild = true
        executor.execute {
            peers.forEach {
                role = ChatVideoType.videoTypeCaller
                val peer: Peer = it.value
                val pc: PeerConnection? = peer.pc
                LogUtils.e(TAG, "1.createoffer调用" + pc?.signalingState().toString())
                pc?.createOffer(peer, sdpMediaConstraints)
            }
        }
    }

    /**
     * Same offers as createOffers without touching isIceFaild, logged under TAG2.
     */
    fun restart() {
        executor.execute {
            peers.forEach {
                role = ChatVideoType.videoTypeCaller
                val peer: Peer = it.value
                val pc: PeerConnection? = peer.pc
                LogUtils.e(TAG2, "1.createoffer调用" + pc?.signalingState().toString())
                pc?.createOffer(peer, sdpMediaConstraints)
            }
        }
    }

    /**
     * Returns null when the factory is missing or creation throws; callers use pc with ?. for that
     * reason.
     */
    fun createPeerConnection(peer: Peer): PeerConnection? {
        var pc: PeerConnection? = null
        try {
            val rtcConfig = PeerConnection.RTCConfiguration(iceServers)
            pc = factory?.createPeerConnection(rtcConfig, peer)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return pc
    }


    /**
     * Stops the ping loop and timer first, detaches the renderers and drops pending is_leave
     * posts; then, on the handler thread, sends close_room when still registered, tears down the
     * socket and quits the looper, while media is released on the executor.
     */
    fun disconnect() {
        mySelfJoin = false
        pingPolling = false
        cancelTimerTask()
        remoteProxyRenderer?.setTarget(null)
        localProxyRenderer?.setTarget(null)
        handler.removeCallbacks(runnable)
        handler.post {
            if (state == WebSocketConnectionState.CONNECTED ||
                state == WebSocketConnectionState.REGISTERED
            ) {
                sendCloseRoom()
            }
            disconnectWs(false)
            handler.looper.quit()
        }
        executor.execute { closeInternal() }
    }

    /**
     * Must run on the handler thread or it throws. REGISTERED is lowered to CONNECTED so the
     * second check clears the data channel and sets CLOSED; removing TAG makes getDefault return
     * null from then on.
     */
    private fun disconnectWs(remove: Boolean) {
        checkIfCalledOnValidThread()
        if (state == WebSocketConnectionState.REGISTERED) {
            state = WebSocketConnectionState.CONNECTED
        }
        getDefault()?.removeListener(listener)
        getDefault()?.destroy()
        WebSocketHandler.removeWebSocket(TAG)
        if (state == WebSocketConnectionState.CONNECTED || state == WebSocketConnectionState.ERROR) {
            dataChannel = null
            LogUtils.d(TAG, "websocket disconnect done")
            state = WebSocketConnectionState.CLOSED
        }
        LogUtils.d(TAG, "Disconnecting WebSocket done.")
    }

    /**
     * Adds status "cancel" when no remote media ever arrived, so the server can tell a hang-up
     * before answering from the end of a call.
     */
    private fun sendCloseRoom() {
        val json = JSONObject()
        jsonPut(json, "roomId", roomId)
        jsonPut(json, "cmd", "close_room")
        jsonPut(json, "deviceId", deviceId)
        jsonPut(json, "sender", getUserInfo()?.token ?: "")
        if (isJoin == false) {
            jsonPut(json, "status", "cancel")
        }
        json.put("socketId", myId ?: "")
        try {
            getDefault()?.send(json.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        LogUtils.d(TAG, "close_room已执行 roomId=$roomId")
    }

    /**
     * Peer connections and the audio and video sources are disposed before the factory that
     * created them; the proxy and renderer list are cleared so their getters start fresh.
     */
    private fun closeInternal() {
        peers.forEach {
            it.value.pc?.let { pc ->
                try {
                    pc.dispose()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        peers.clear()
        audioSource?.dispose()
        audioSource = null
        try {
            videoCapturer?.stopCapture()
        } catch (e: InterruptedException) {
            throw RuntimeException(e)
        }
        videoCapturer?.dispose()
        videoCapturer = null
        videoCapturerStopped = true
        videoSource?.dispose()
        videoSource = null
        surfaceTextureHelper?.dispose()
        surfaceTextureHelper = null
        localMediaStream = null
        localProxyRenderer = null
        remoteRenderers = null
        if (factory != null) {
            factory?.dispose()
            factory = null
        }
    }

    /**
     * True after the first data-channel message; until then the timer neither reports network
     * state nor sends leave queries.
     */
    private var isDataChannelSupport = false
    private var isStartTimer = false
    private var isReconnect: Boolean = false


    /**
     * The first call only arms the flag; each later call, such as on return to the screen,
     * re-enables the local video track, restarts capture at 640x360 and 15 fps and re-adds the
     * stream, when video is on.
     */
    fun onStart() {
        if (!onStart) {
            onStart = true
            return
        }
        if (videoCallEnabled) {
            Log.e(TAG, "onStart")
            executor.execute {
                getLocalVideoTrack()?.setEnabled(true)
                videoCapturer?.startCapture(videoWidth, videoHeight, videoFps)
                addStream()
            }
        }
    }
    private var onStart: Boolean = false


    /**
     * Reading handler here creates the thread if it does not exist yet.
     */
    private fun checkIfCalledOnValidThread() {
        if (Thread.currentThread() != handler.looper.thread) {
            throw IllegalStateException("WebSocket method is not called on valid thread")
        }
    }

    private fun reportError(error: String) {
        LogUtils.e(TAG, error)
    }

    /**
     * For an encrypted room with a receiver, decrypts "cryptoSdp" with its cryptoType through the
     * session to that receiver; any exception falls back to the plain "sdp" field, and unencrypted
     * rooms read "sdp" directly.
     */
    private fun decryptSdp(json: JSONObject): String {
        try {
            if (isEncrypt) {
                val receiver = rtcModel.receivers?.get(0)
                if (receiver != null) {
                    val cipher = createSessionCipher(receiver)
                    val sdp = json.getString("cryptoSdp")
                    val cryptoType = json.getInt("cryptoType")
                    return SignalWrapper.decrypt(cipher, sdp, cryptoType)
                }
                return ""
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return json.getString("sdp")
        }
        return json.getString("sdp")
    }

    /**
     * Every session uses device id 1 of the given receiver.
     */
    private fun createSessionCipher(receiver: String): SessionCipher {
        return SignalWrapper.createSessionCipher(
            MyApplication.getInstants().getMyStore(), SignalProtocolAddress(receiver, 1)
        )
    }

    /**
     * Adds the Base64 form of the serialized message as cryptoSdp and its type as cryptoType; with
     * no receiver, no encryption or an exception, the JSON is left as it was.
     */
    private fun encryptSdp(json: JSONObject, sdp: String?) {
        //加密
        val receiver = rtcModel.receivers?.get(0)
        if (sdp != null && receiver != null) {
            if (isEncrypt) {
                try {
                    val cipher = createSessionCipher(receiver)
                    val message = SignalWrapper.encrypt(cipher, sdp)
                    val ensdp = Base64.encodeBytes(message.serialize())
                    jsonPut(json, "cryptoSdp", ensdp)
                    jsonPut(json, "cryptoType", message.type)
                    Log.e("encryptSdp", json.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Must run before connect. It allows OpenSL ES, turns off WebRTC's own echo canceller, gain
     * control and noise suppressor, initializes WebRTC, builds the factory once and creates the
     * local stream once.
     */
    fun initPeerAndLocalStream() {
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(false)
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(false)
        WebRtcAudioUtils.setWebRtcBasedAutomaticGainControl(false)
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(false)
        //创建PeerConnectionFactory
        PeerConnectionFactory
            .initialize(
                PeerConnectionFactory
                    .InitializationOptions
                    .builder(mContext)
                    .createInitializationOptions()
            )
        // Encoder factory with the Intel VP8 encoder enabled and H.264 High Profile disabled,
        // sharing eglBaseContext with capture.
        val encoderFactory = DefaultVideoEncoderFactory(
            eglBaseContext,
            true,
            false
        )
        val decoderFactory = DefaultVideoDecoderFactory(eglBaseContext)
        if (factory == null) {
            factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory()
        }
        if (localMediaStream == null) {
            createLocalStream()
        }

    }

    /**
     * Stores the choice so a track created later follows it; runs on the executor and ignores
     * exceptions.
     */
    fun setAudioEnabled(enable: Boolean) {
        executor.execute {
            try {
                enableAudio = enable
                getLocalAudioTrack()?.setEnabled(enableAudio)
            } catch (e: Exception) {

            }
        }
    }

    /**
     * @Description 显示/隐藏 自己视频画面
     */
    fun setVideoEnabled(render: Boolean) {
        executor.execute {
            if (renderVideo != render) {
                try {
                    renderVideo = render
                    getLocalVideoTrack()?.setEnabled(renderVideo)
                    remoteVideoTrack?.setEnabled(renderVideo)
                } catch (e: Exception) {

                }
            }
        }

    }


    /**
     * Implemented by the call screen. Calls arrive on the handler thread, the executor, timer
     * threads, WebRTC threads or the caller's own thread, so implementations cannot assume the
     * main thread.
     */
    interface VideoChatCallBack {
        fun sendPush()
        fun hangUp()
        fun onWebSocketError(msg: String, isMustClose: Boolean = true)
        fun onCloseRoom(msg: String)
        fun onNetWorkState(isCloseRoom: Boolean)
        fun onPush(isVideo: Boolean, id: String?)
        fun onCalleeVoiceToggle()
        fun onJoinStatus(isJoin: Boolean)
        fun onConnectionChange(state: PeerConnection.IceConnectionState)
        fun swapped(cameraInfo: CameraInfo)
        fun onSwappedVoice()
        fun onSwappedFeeds(
            isSwappedFeeds: Boolean,
            localRender: ProxyRenderer?,
            remoteRender: ProxyRenderer?
        )

        fun onCloseWithUserId(userId: String)

    }

    /**
     * Capture always uses 640x360 at 15 fps; offers are retried at most three times, 3000 ms
     * apart.
     */
    companion object {
        const val TAG = "VideoChatHelper"
        private const val TAG2 = "ICE_RESTART"
        private const val DATA_CHANNEL_NAME = "signaling"
        private const val AUDIO_TRACK_ID = "ARDAMSa0"
        private const val VIDEO_TRACK_ID = "ARDAMSv0"
        private const val videoWidth = 640
        private const val videoHeight = 360
        private const val videoFps = 15

        private const val CREATE_OFFER_RECONNECT_LIMIT_COUNT = 3
        private const val CREATE_OFFER_DELAY_TIME: Long = 3000
    }

    /**
     * Lets the UI swap the view that receives frames without touching the tracks; the synchronized
     * methods keep setTarget from running in the middle of a frame, and frames are dropped while
     * no target is set.
     */
    inner class ProxyRenderer : VideoSink {
        private var target: VideoSink? = null
        @Synchronized
        override fun onFrame(frame: VideoFrame) {
            if (target == null) {
                Logging.d("TAG", "Dropping frame in proxy because target is null.")
                return
            }
            target?.onFrame(frame)
        }

        @Synchronized
        fun setTarget(target: VideoSink?) {
            this.target = target
        }
    }

    enum class WebSocketConnectionState {
        NEW, CONNECTED, REGISTERED, CLOSED, ERROR
    }



}
