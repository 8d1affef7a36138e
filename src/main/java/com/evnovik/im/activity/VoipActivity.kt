/*
 * Runs a single voice or video call screen, built from the RtcModel passed in the launch intent's
 * "message" extra. After the window is set up, initRTC creates the WebRTC renderers and asks for
 * audio and camera permissions. It then lets VideoChatHelper connect, and that helper's callbacks
 * drive the VideoControlFragment status, the toasts and the teardown. The caller's push request,
 * when accepted, starts a 60 s no-answer timer. Every ending path meets in disconnect(), which
 * tears down once, and 1.5 s later returns to the previous activity or logs out. When the screen
 * goes to the background, the call moves into a bound FloatVideoWindowService, and onRestart moves
 * it back.
 */
package com.evnovik.im.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.alibaba.fastjson.JSON
import com.smarx.notchlib.NotchScreenManager
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.base.BaseActivity
import com.evnovik.im.common.net.FriendInterface
import com.evnovik.im.common.utils.AESUtils
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.OSUtils
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.common.utils.SoundPlayUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.utils.VoipUtils
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.VideoMessageDao
import com.evnovik.im.core.model.CameraInfo
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.fragment.VideoControlFragment
import com.evnovik.im.helper.CallNotificationBuilder
import com.evnovik.im.helper.CommonInterface
import com.evnovik.im.service.FloatVideoWindowService
import com.evnovik.im.utils.CustomPhoneListener
import com.evnovik.im.utils.FloatVideoWindowManager
import com.evnovik.im.utils.VideoChatHelper
import com.evnovik.im.utils.VideoChatHelper.ProxyRenderer
import kotlinx.android.synthetic.main.activity_video.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.RendererCommon

class VoipActivity : BaseActivity() {
    /**
     * Registered for call-state changes in initIntent and unregistered in onDestroy.
     */
    private var telephonyManager: TelephonyManager? = null
    private var listener : CustomPhoneListener? = null

    private val rxPermission: RxPermissions by lazy { RxPermissions(this) }

    /**
     * Read once from the launch intent; null when the "message" extra is absent, in which case
     * onCreate finishes the activity.
     */
    private val params : RtcModel? by lazy { getRtcModel(intent) }

    private val userInfo: UserInfo by lazy { AppSharePre.getPersonalInfo() }

    /**
     * Cache filled by getFriendInfo.
     */
    private var friendInfo: FriendInfo? = null

    //视频通话or语音通话
    private val isVideo: Boolean by lazy { params?.isVideo ?: false }
    //是否是主动发起方
    private val isCaller: Boolean by lazy { params?.callType == "caller" }
    /**
     * Built lazily on first read, with params!! and whatever EGL context rootEglBase holds at that
     * moment, so that first read is expected to come after initRTC has created rootEglBase.
     */
    var videoChatHelper: VideoChatHelper? = null
        get() {
            if (field == null) {
                field = VideoChatHelper(this, params!!, rootEglBase?.eglBaseContext, object : VideoChatHelper.VideoChatCallBack {
        override fun hangUp() {
            sendHangUp()
        }

        override fun sendPush() {
            // The caller's invite: it posts the AES-encrypted JSON of params with the user's
            // token, and any "status" other than 200 counts as a rejection.
            OkGo.post<String>("https://api.example/rtc_netty/push")
                .headers("Authorization", userInfo.token)
                .upJson(AESUtils.encrypt(JSON.toJSONString(params)))
                .execute(object : StringCallback() {
            override fun onSuccess(response: Response<String>?) {
                try{
                // A missing body or malformed JSON throws here and falls into the catch, which
                // handles it exactly like a rejected push.
                val jSONObject = JSON.parseObject(response?.body())
                    if(jSONObject.getInteger("status")!=200){
                        controlFragment.status = VideoControlFragment.STATUS.CALLING_START
                        ToastUtils.getInstance().shortToastOffset(jSONObject.getString("message"))
                        disconnect()
                    }else{
                        // The "data" field is itself encrypted; its decrypted "id" becomes the
                        // call's messageId before the ringing state and the no-answer timer start.
                        val db= JSON.parseObject(AESUtils.decrypt(jSONObject.getString("data")))
                        params?.messageId = db.getLong("id")
                        controlFragment.setCallingStatus()
                        countDownTimer()
                    }
                }catch (e:Exception){
                    e.printStackTrace()
                    controlFragment.status = VideoControlFragment.STATUS.CALLING_START
                    ToastUtils.getInstance().shortToastOffset(e.message)
                    disconnect()
                }
            }

            override fun onError(response: Response<String>?) {
                super.onError(response)
                controlFragment.status = VideoControlFragment.STATUS.CALLING_START
                ToastUtils.getInstance().shortToastOffset(getString(R.string.network_anomaly))
                disconnect()
            }
        })
        }

        // The text is matched against localized strings to pick the fragment state: either "not
        // added" message gives DELETE, the blacklist message gives BLACK, and any other text just
        // ends the call. An empty string shows no toast.
        override fun onCloseRoom(content: String) {
            runOnUiThread {
                if (content.isNotEmpty()) {
                    ToastUtils.getInstance().shortToastOffset(content)
                }
                if(content == getString(R.string.the_other_not_add_you_can_not_audio) || content == getString(R.string.the_other_not_add_you_can_not_video)){
                    controlFragment.status = VideoControlFragment.STATUS.DELETE
                    disconnect()
                } else if (content == getString(R.string.the_other_black_list)) {
                    controlFragment.status = VideoControlFragment.STATUS.BLACK
                    disconnect()
                } else {
                    disconnect()
                }
            }
        }

        override fun onCloseWithUserId(userId: String) {
        }

        override fun onNetWorkState(isNetworkOpen: Boolean) {
            runOnUiThread { controlFragment.setNetWorkState(isNetworkOpen) }
        }

        // If a floating window is still running, it is unbound first. isJoin true means the other
        // side accepted, so the no-answer timer and the ringtone stop and the in-call state shows.
        override fun onJoinStatus(isJoin: Boolean) {
            runOnUiThread {
                if (FloatVideoWindowManager.isRunning()) {
                    cancelFloat()
                    onStop()
                }
                //主动发起方,接收通道ws,收到对方接受通话信息
                if (isJoin) {
                    mTimer.cancel()
                    SoundPlayUtils.stopPlay()
                    controlFragment.callingStatus()
                } else {
                    controlFragment.updateStatus()
                }
            }
        }

        // isFinish is false here, so dismissing the dialog leaves the call running.
        override fun onWebSocketError(s: String, isSendHand: Boolean) {
            runOnUiThread { showReportDialog(s, false) }
        }

        override fun onCalleeVoiceToggle() {
            runOnUiThread {
                //收到另一方语音通话成功,修改电话为音频通话功能
                videoChatHelper?.sendSwappedVoice()
                controlFragment.swappedVoice()
                videoChatHelper?.createOffers()
            }
        }

        // messageId carries the numeric id on success (for example "123" becomes 123L) and the
        // error text on failure. A non-numeric id throws NumberFormatException, and the catch ends
        // the call the same way a failure does.
        override fun onPush(isJoin: Boolean, messageId: String?) {
            runOnUiThread {
                try {
                    if (isJoin) {
                        params?.messageId = messageId?.toLong()
                        controlFragment.setCallingStatus()
                        countDownTimer()
                    } else {
                        controlFragment.status = VideoControlFragment.STATUS.CALLING_START
                        ToastUtils.getInstance().shortToastOffset(messageId)
                        disconnect()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    controlFragment.status = VideoControlFragment.STATUS.CALLING_START
                    ToastUtils.getInstance().shortToastOffset(messageId)
                    disconnect()
                }
            }
        }

        // Once the call is joined the fragment gets false; before that it gets !isCaller, so only
        // a ringing callee passes true. One second later a bound floating window is told the
        // elapsed seconds.
        override fun onSwappedVoice() {
            runOnUiThread {
                pip_video_view.visibility = View.GONE
                ToastUtils.getInstance().shortToastOffset(getString(R.string.cut_to_voice_call))
                if (videoChatHelper?.isJoin == true) {
                    controlFragment.swappedVoice(false)
                } else {
                    controlFragment.swappedVoice(!isCaller)
                }

                Handler().postDelayed({
                    floatVideoWindowService?.swappedVoice(controlFragment.getTimeToSecond())
                    ToastUtils.getInstance().shortToastOffset(getString(R.string.use_receiver_to_answer))
                }, 1000)
            }
        }

        // When ICE connects on a video call, setSwappedFeeds(false) leads to onSwappedFeeds
        // putting the remote stream full screen and the local one in the small view.
        override fun onConnectionChange(newState: PeerConnection.IceConnectionState) {
            runOnUiThread {
                when (newState) {
                    PeerConnection.IceConnectionState.CONNECTED -> {
                        if (isVideo) {
                            videoChatHelper?.setSwappedFeeds(false)
                        }
                    }
                    else -> {}
                }
            }
        }


        override fun onSwappedFeeds(
            toFull: Boolean,
            localProxyRenderer: ProxyRenderer?,
            remoteProxyRenderer: ProxyRenderer?
        ) {
            // Remembered so a tap on the small view can request the opposite layout.
            isSwappedFeeds = toFull
            localProxyRenderer?.setTarget(if (toFull) fullscreen_video_view else pip_video_view)
            remoteProxyRenderer?.setTarget(if (toFull) pip_video_view else fullscreen_video_view)
        }

        override fun swapped(cameraInfo: CameraInfo) {
            // cameraInfo.isFull picks the view that gets the camera's mirroring. That view is
            // mirrored only for the front camera, and the other view is always unmirrored.
            if (cameraInfo.isFull) {
                pip_video_view.setMirror(false)
                if (cameraInfo.isFront) {
                    fullscreen_video_view.setMirror(true)
                } else {
                    fullscreen_video_view.setMirror(false)
                }
            } else {
                fullscreen_video_view.setMirror(false)
                if (cameraInfo.isFront) {
                    pip_video_view.setMirror(true)
                } else {
                    pip_video_view.setMirror(false)
                }
            }
        }
    })
            }
            return field
        }


    /**
     * Counts 60 s in 1 s ticks. While nobody has joined, a hint toast shows when the remaining
     * time is between 25000 and 25999 ms, about 35 s in, because of integer division.
     */
    private val mTimer: CountDownTimer by lazy {
        object : CountDownTimer(MILLIS_IN_FUTURE, COUNT_DOWN_INTERVAL) {
            override fun onTick(millisUntilFinished: Long) {
                if (videoChatHelper?.isJoin == false) {
                    if (millisUntilFinished / 1000 == 25L) ToastUtils.getInstance().longToastOffset(getString(R.string.the_other_party_mobile_phone_may_around))
                }
            }

            /**
             * Fires only if the other side still hasn't joined: it marks the call unanswered,
             * notifies the server and tears down.
             */
            override fun onFinish() {
                if (videoChatHelper?.isJoin == false) {
                    controlFragment.status = VideoControlFragment.STATUS.B_NO_ANSWER
                    ToastUtils.getInstance().shortToastOffset(getString(R.string.call_wasn_answered))
                    sendHangUp()
                }
            }
        }
    }




    /**
     * The fragment receives the same extras as this activity, including the call model.
     */
    private val controlFragment: VideoControlFragment by lazy { VideoControlFragment().apply { arguments = intent.extras } }
    private var rootEglBase: EglBase? = null
    /**
     * True while bound to the floating-window service; it guards every unbindService call.
     */
    private var isStart = false
    private val handler: Handler by lazy { Handler() }
    /**
     * Set when the user minimizes with the fragment's button, so onStop skips home-screen polling.
     * Cleared whenever the floating binding ends.
     */
    private var isAction = false
    private var isSwappedFeeds = false
    /**
     * True from onStart until a non-minimize onStop; the home-screen poll stops once it turns true
     * again.
     */
    private var onStart = false
    private val nm: NotificationManager by lazy { getSystemService(NOTIFICATION_SERVICE) as NotificationManager }
    /**
     * One-shot guard: only the first disconnect() call does any teardown.
     */
    private var isExit = true
    /**
     * On bind, the service gets the shared EGL context and the helper so it can render the call;
     * videoChatHelper!! requires the helper to exist by then.
     */
    private val mVideoServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val binder = service as FloatVideoWindowService.MyBinder
            controlFragment.setVideoChatTime()
            floatVideoWindowService = binder.service
            floatVideoWindowService?.setEglContext(rootEglBase, videoChatHelper!!)
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }
    private var floatVideoWindowService: FloatVideoWindowService? = null

    /**
     * Always cancels 313376. An intent without the call model, as start() sends when a call screen
     * already exists, also cancels the in-call notification 313377 and finishes this instance.
     */
    private fun cancelNotication() {
        nm.cancel(313376)
        if (!intent.hasExtra("message")) {
            nm.cancel(313377)
            finish()
        }
    }

    /**
     * Looks up the first receiver by friend_id in LitePal and caches the row. Without receivers or
     * a matching row it returns null, and the lookup runs again on the next call.
     */
    private fun getFriendInfo(): FriendInfo? {
        if (friendInfo == null) {
            if (params?.receivers?.size ?: 0 > 0) {
                friendInfo = DataSupport.where("friend_id=?", params?.receivers?.get(0))
                    .findFirst(FriendInfo::class.java)
            }
        }
        return friendInfo
    }

    /**
     * Brings back the previously tracked activity as a new task. With none, it sends this task to
     * the back and shows TransparentActivity. Nothing happens when the previous activity is itself
     * a VoipActivity.
     */
    private fun startPreviousActivity() {
        val activity: Activity? = MyApplication.getPreviousActivity()
        if (activity == null || activity !is VoipActivity) {
            var intent: Intent?=null
            if (activity != null) {
                intent = Intent(this, activity.javaClass)
            } else {
                moveTaskToBack(true)
                intent = Intent(this, TransparentActivity::class.java)
            }
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
    }

    //关闭房间
    private fun closedRoom() {
        // Sends nothing when there is no receiver list, it is empty or its first entry is null.
        FriendInterface.closedRoom(params?.roomId, params?.receivers?.getOrNull(0) ?: return, null)
    }

    /**
     * Polls every 500 ms after the screen stops, until it finishes, comes back to the foreground,
     * or the home screen is detected; only the last case opens the floating window.
     */
    private fun handlerHomeWin() {
        handler.postDelayed({
            if (isFinishing) {
                return@postDelayed
            }
            if(onStart){
                return@postDelayed
            }
            var isHomeWin = OSUtils.isHomeWin(this)
            Log.e("VideoActivity","595")
            if (isHomeWin) {
                Log.e("VideoActivity","123")
                showFloatDialog()
            } else {
                Log.e("VideoActivity","123123")
                handlerHomeWin()
            }
        }, 500)
    }

    /** Shows the call as a floating window, first asking (TransparentActivity) for the overlay permission. */
    private fun showFloatDialog() {
        if (OSUtils.isFloatPermission(this)) {
            startFloat()
        } else {
            startActivity(Intent(this, TransparentActivity::class.java).putExtra("homeFloatPermission", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun startFloat() {
        // Set before the connection callback arrives, so a quick return still unbinds.
        isStart = true
        bindService(Intent(this, FloatVideoWindowService::class.java), mVideoServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * Ends the floating window when the screen returns and routes video back. Joined calls put the
     * remote stream full screen and the local one small; otherwise only the local preview goes
     * full screen.
     */
    private fun resetTarget() {
        if (!isStart) {
            return
        }
        isAction = false
        isStart = false
        unbindService(mVideoServiceConnection)
        floatVideoWindowService = null
        if (videoChatHelper?.isJoin == true) {
            videoChatHelper?.remoteProxyRenderer?.setTarget(fullscreen_video_view)
            videoChatHelper?.localProxyRenderer?.setTarget(pip_video_view)
        } else {
            videoChatHelper?.localProxyRenderer?.setTarget(fullscreen_video_view)
        }
    }

    /**
     * Same unbinding as resetTarget, but it leaves the renderer targets as they are.
     */
    private fun cancelFloat() {
        if (!isStart) {
            return
        }
        isAction = false
        isStart = false
        unbindService(mVideoServiceConnection)
        floatVideoWindowService = null
    }

    private fun initFragmentEvent() {
     // Wires the fragment's buttons to the helper and posts the in-call notification; initRTC runs
     // this only after the fragment transaction is committed.
     controlFragment.setCallEvents(object : VideoControlFragment.OnEventCall {
         override fun onMinimize() {
             // Marks the stop as user-driven so onStop doesn't start the home-screen poll.
             isAction = true
             SharedPreferencesHelper.putBoolean(this@VoipActivity, "homeFloatPermission", true)
             startPreviousActivity()
         }

         override fun onCallerVoiceToggle() {
             videoChatHelper?.sendSwappedVoice()
             //切换成语音通话
             controlFragment.swappedVoice()
         }

         override fun onCallingVoiceToggle() {
             videoChatHelper?.sendSwappedVoice()
             //切换成语音通话
             controlFragment.swappedVoice(false)
         }

         @SuppressLint("CheckResult")
         override fun onAnswerCaller() {
             // If this side has already joined the room, the offer goes out now; otherwise the
             // helper is flagged to create it once it joins.
             rxPermission.request(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
                 .subscribe { t ->
                     if (t) {
                         //B第一次接电话,另一方
                         if (videoChatHelper?.mySelfJoin == true) {
                             videoChatHelper?.createOffers()
                         } else {
                             videoChatHelper?.isCreateOffers = true
                         }
                     }
                 }
         }

         override fun onRefused() {
             ToastUtils.getInstance().shortToastOffset(getString(R.string.rejected_chat_ended))
             // After joining the room, local teardown is enough; before that, sendHangUp also
             // tells the server.
             if (videoChatHelper?.mySelfJoin == true) {
                 disconnect()
             } else {
                 sendHangUp()
             }
         }

         override fun onCallHangUp() {
             ToastUtils.getInstance().shortToastOffset(getString(R.string.has_hung_up))
             // Uses isJoin (the other side joined) rather than mySelfJoin to decide whether the
             // server must be told.
             if (videoChatHelper?.isJoin == true) {
                 disconnect()
             } else {
                 sendHangUp()
             }
         }

         override fun onCalleeVoiceToggle() {
             // Same deferral as answering: switch and offer now if joined, or flag the helper to
             // do it later.
             if (videoChatHelper?.mySelfJoin == true) {
                 videoChatHelper?.sendSwappedVoice()
                 controlFragment.swappedVoice()
                 videoChatHelper?.createOffers()
             } else {
                 videoChatHelper?.isVoiceToggleCreateOffers = true
             }
         }
     }, videoChatHelper)
     setCallInProgressNotification()
 }

    /**
     * The renderers are released before the EglBase whose context they use. closedRoom then
     * notifies the receiver. The delayed block gives the hang-up sound 1.5 s before audio stops
     * and the activity leaves. isDelete false logs out instead, and isAgain is handed to the
     * fragment's stopCallTime.
     */
    private fun disconnect(isDelete: Boolean = true, isAgain: Boolean = true) {
        if (isExit) {
            mTimer.cancel()
            controlFragment.stopCallTime(isAgain)
            isExit = false
            SoundPlayUtils.handUpPlay()
            videoChatHelper?.disconnect()
            fullscreen_video_view?.release()
            pip_video_view?.release()
            if (rootEglBase != null) {
                rootEglBase?.release()
                rootEglBase = null
            }
            closedRoom()

            // Runs even if the activity is already finishing, because it only needs this Context
            // and the fragment.
            Handler().postDelayed({
                controlFragment.stopAudio()
                SoundPlayUtils.stopPlay()
                if (!isDelete) {
                    CommonInterface.logout(this)
                } else {
                    val activity: Activity? = MyApplication.getPreviousActivity()
                    if (activity != null && activity !is VoipActivity) {
                        val previousIntent = Intent(this, activity.javaClass)
                        previousIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        startActivity(previousIntent)
                    }
                    finish()
                }
            }, 1500)
        }
    }

    /**
     * Started only after a successful push, so the callee side never runs the no-answer timer from
     * here.
     */
    fun countDownTimer() {
        mTimer.start()
    }

    fun sendHangUp() {
        // Sends the encrypted params without an Authorization header and ignores the result;
        // disconnect() runs at once without waiting for the reply.
        OkGo.post<String>("https://api.example/rtc_netty/hang")
            .upJson(AESUtils.encrypt(JSON.toJSONString(params)))
            .execute(object : StringCallback() {
                override fun onError(response: Response<String>?) {
                    super.onError(response)
                }

                override fun onSuccess(response: Response<String>?) {
                }
            })
        disconnect()
    }

    fun showReportDialog(message: String, isFinish: Boolean = true) {
        // Not cancelable, so the only way out is OK, which ends the call when isFinish is true.
        AlertDialog.Builder(this).setTitle(getText(R.string.channel_error_title)).setMessage(message)
            .setCancelable(false)
            .setNeutralButton(R.string.ok) { dialog, _ ->
                dialog.cancel()
                if (isFinish) {
                    disconnect()
                }
            }.create().show()
    }

    override fun initView() {
        // initIntent must come first: it registers EventBus and clears notifications before RTC
        // and the fragment start.
        initIntent()
        initRTC()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Keeps the screen on and lets an incoming call appear over the lock screen and wake the
        // display.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // With no call model, the activity finishes before any layout is set.
        if (params == null) {
            finish()
            return
        }

        setContentView(R.layout.activity_video)
    }

    private fun setCallInProgressNotification() {
        // Kept in the static targetInfo so openNotify can rebuild the notification after this
        // instance is gone. Type 1 means video and 2 means voice.
        targetInfo = getFriendInfo()
        nm.notify(313377, CallNotificationBuilder.getCallInProgressNotification(this, if (isVideo) 1 else 2, getFriendInfo()))
    }

    companion object {
        const val MESSAGE_KEY = "message"
        private const val MILLIS_IN_FUTURE = 60000L
        private const val COUNT_DOWN_INTERVAL = 1000L

        /**
         * Static, so it outlives the activity that set it.
         */
        private var targetInfo: FriendInfo? = null

        fun openNotify() {
            val nm = MyApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Reads VoipUtils.globalType, which onDestroy clears, so after the screen is destroyed
            // it builds the voice variant.
            nm.notify(313377, CallNotificationBuilder.getCallInProgressNotification(MyApplication.getContext(), if (VoipUtils.globalType == "video") 1 else 2, targetInfo))
        }

        fun start(context: Context, rtcModel: RtcModel) {
            // When a call screen already exists, the new model is not attached.
            if (MyApplication.existVideoActivity()) {
                context.startActivity(Intent(context, VoipActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            } else {
                context.startActivity(Intent(context, VoipActivity::class.java).putExtra("message", rtcModel).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        /**
         * Any "message" extra that is not an RtcModel throws ClassCastException here.
         */
        private fun getRtcModel(intent: Intent) = if (intent.hasExtra("message")) intent.getSerializableExtra("message") as RtcModel else null
    }

    /**
     * Back does nothing; the call ends only through the fragment's controls, events or timers.
     */
    override fun onBackPressed() {

    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        //被叫方按下任意键时停止播放铃声
        if (event?.getAction() == KeyEvent.ACTION_DOWN) {
            // The caller's own tone keeps playing on key presses.
            if (!isCaller) {
                SoundPlayUtils.stopPlay()
            }
        }
        return super.dispatchKeyEvent(event)
    }

    @SuppressLint("CheckResult")
    private fun initRTC() {
        // Created once; the renderers, the helper and the floating window all share this context.
        if (rootEglBase == null) {
            rootEglBase = EglBase.create()
        }
        CommonInterface.checkInitiating(userInfo)
        if (isVideo) {
            //本地视频流
            pip_video_view.init(rootEglBase?.eglBaseContext, null)
            pip_video_view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_BALANCED)
            pip_video_view.setZOrderMediaOverlay(true)
            pip_video_view.setEnableHardwareScaler(true)
            pip_video_view.setMirror(true)
            pip_video_view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    videoChatHelper?.setSwappedFeeds(!isSwappedFeeds)
                    videoChatHelper?.setFullSwapped()
                }
            })
            //远程视频流
            fullscreen_video_view.init(rootEglBase?.eglBaseContext, null)
            fullscreen_video_view.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            fullscreen_video_view.setEnableHardwareScaler(true)
        }
        rxPermission.request(
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        )
            .subscribe { t ->
                if (t) {
                    videoChatHelper?.initPeerAndLocalStream()
                    videoChatHelper?.connect()
                    videoChatHelper?.setSwappedFeeds(true)
                } else {
                    disconnect()
                }
            }
        val beginTransaction = supportFragmentManager.beginTransaction()
        beginTransaction.add(R.id.control_framelayout, controlFragment)
        beginTransaction.commit()
        initFragmentEvent()
    }

    private fun initIntent() {
        cancelNotication()
        EventBus.getDefault().register(this)
        VoipUtils.globalType = params?.type
        val dao = VideoMessageDao()
        // Stores a VideoMessageDao row for this call; a missing messageId is saved as 0.
        dao.messageId = params?.messageId ?: 0
        dao.save()
        //电话监听
        telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        listener = CustomPhoneListener()
        telephonyManager?.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears every notification of the app, not only the call ones.
        nm.cancelAll()
        if (isStart) {
            unbindService(mVideoServiceConnection)
        }
        VoipUtils.globalType = null
        if (params != null) {
            videoChatHelper?.releaseSensor()
            // A no-op if disconnect() already ran, thanks to isExit.
            disconnect()
            videoChatHelper = null
        }
        telephonyManager?.listen(listener, PhoneStateListener.LISTEN_NONE)
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if ("videoActivity" == target) {
            LogUtils.e("onMessageEventReceiver", behavior)
            when (behavior) {
                "startFloatingWindow" -> {
                    Log.e("VideoActivity","MESSAGE_EVENT_START_FLOATING_WINDOW")
                    startFloat()
                }
                "finishVoiceRTC" -> {
                    // The other side is told this line is busy before the local teardown.
                    videoChatHelper?.sendBusy()
                    controlFragment.updateStatus()
                    disconnect()
                }
                "cancelFinishVoice" -> disconnect()
                "finishVoice" -> {
                    ToastUtils.getInstance().shortToastOffset(getString(R.string.the_other_party_has_left))
                    controlFragment.updateStatus()
                    disconnect()
                }
                "joinVoice" -> LogUtils.e("TAG", "收到消息！")
                "busyFinishVoice" -> {
                    ToastUtils.getInstance().shortToastOffset(getString(R.string.busy_line))
                    // The only path that passes isAgain = false to the fragment's stopCallTime.
                    disconnect(true, false)
                }
                "leave_room" -> {
                    val chatMessage = messageEvent.chatMessage
                    if (chatMessage != null) {
                        val roomId = chatMessage.roomid
                        // Leave events for other rooms are ignored.
                        if (roomId == params?.roomId) {
                            ToastUtils.getInstance().shortToastOffset(getString(R.string.the_other_party_has_left))
                            controlFragment.updateStatus()
                            disconnect()
                        }
                    }
                }
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        // Returning from the background ends any floating window and puts the video back in this
        // screen's views.
        resetTarget()
    }

    override fun onResume() {
        super.onResume()
        videoChatHelper?.registerSensor()
    }

    override fun onStart() {
        super.onStart()
        onStart = true
        videoChatHelper?.onStart()
    }

    override fun onStop() {
        super.onStop()
        // A stop caused by the minimize button skips the poll, since that path already shows the
        // previous activity.
        if (!isAction) {
            onStart = false
            handlerHomeWin()
        }
    }
}
