/*
 * Runs a multi-party audio/video call screen on top of a Room object, which it builds from a
 * RoomParam carried in the launch intent. Room events come back through RoomListener and update
 * MultiVideoAdapter's tiles and the member count in CallControlFragment. Button events from
 * CallControlFragment and CallInviteFragment come back as calls into the Room. When the user
 * leaves for the home screen or minimizes, the activity hands the call to
 * FloatMultiVideoWindowService through a bound connection and unbinds again when it restarts or is
 * destroyed. The companion object builds RoomParams for outgoing and answered calls and starts the
 * activity.
 */
package com.evnovik.im.multirtc

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Parcelable
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.appcompat.app.AlertDialog

import com.evnovik.im.application.MyApplication

import com.evnovik.im.base.BaseActivity

import com.smarx.notchlib.NotchScreenManager
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.LogUtils
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.common.utils.OSUtils
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.common.utils.SoundPlayUtils
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.OnGestureTouchListener
import com.evnovik.im.core.database.dao.RTCCallLog
import com.evnovik.im.core.database.dao.RTCCallLogDao
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.R
import com.evnovik.im.activity.TransparentActivity
import com.evnovik.im.multirtc.service.FloatMultiVideoWindowService
import com.rendara.lib_rtc.notice.RoomParam
import com.rendara.lib_rtc.rtcws.model.CallModel
import com.rendara.lib_rtc.rtcws.model.User
import com.rendara.lib_rtc.webrtcpeer.NBMWebRTCPeer

import com.evnovik.im.fragment.RTCAddFriendFragment

import kotlinx.android.synthetic.main.activity_multi_video.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class MultiVideoActivity : BaseActivity() {

    /**
     * Set once the floating-window service binds and cleared in resetTarget; stays null while no
     * floating window is shown.
     */
    private var floatVideoWindowService: FloatMultiVideoWindowService? = null
    /**
     * The member currently shown in the full-screen view; hideMaxSurface leaves it set, so it is
     * not a reliable sign that full screen is showing (isShowMaster is).
     */
    private var masterRenderUser: User? = null
    private var isStart = false // 控制是否显示浮窗
    private var isShowMaster = false // 控制是否显示全屏
    private var isMinAction = false // 是否处于最小化
    private val nm: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }
    /**
     * Created during construction, so it posts to the main thread; it carries the home-screen
     * polling and the delayed removal of busy or refusing members.
     */
    private val handler = Handler()
    private lateinit var adapter: MultiVideoAdapter
    /**
     * Null until initView finds a RoomParam; onDestroy and the observers use safe calls because
     * the activity can finish before that.
     */
    private var room: Room? = null
    /**
     * Built only on first use, which happens only for incoming invites; getRoomParam throws if the
     * intent lacks the extra.
     */
    private val callInviteFragment: CallInviteFragment by lazy {
        CallInviteFragment(CallInviteObserver()).apply {
            arguments = Bundle().apply {
                putParcelable("RoomParam", getRoomParam(intent))
            }
        }
    }

    /**
     * The lazy read of room must happen after initView assigns room, otherwise the initial video
     * flag falls back to true; initView first touches it after creating the room.
     */
    private val controlFragment: CallControlFragment by lazy {
        CallControlFragment(CallCtrlObserver()).apply {
            arguments = Bundle().apply {
                putBoolean("isOpenVideo", room?.initialVideoStatus ?: true)
            }
        }
    }

    /**
     * Null when the stored personal id is not numeric, in which case the id comparisons in
     * onOpenVideo never match.
     */
    private val userId: Long? by lazy {
        AppSharePre.getPersonalInfo().id.toLongOrNull()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        /**去标题栏*/
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        /**设置顶部全屏*/
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_FULLSCREEN or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        )
        NotchScreenManager.getInstance().setDisplayInNotch(this)
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Android 8.0 上不固定屏幕方向
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        // Registered here and unregistered in onDestroy, so the activity receives MessageEvents
        // for its whole lifetime.
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_multi_video)
    }

    override fun initView() {
        super.initView()
        // Finishes the activity when the intent has no RoomParam; the isFinishing check then skips
        // everything that would need room.
        cancelNotication()
        if (isFinishing) {
            return
        }

        // Room must exist before the adapter, which is built from its member list, and before
        // controlFragment is first touched.
        room = Room(applicationContext, getRoomParam(intent), RoomListener())
        room!!.apply {
            initial()
            adapter = MultiVideoAdapter(this, roomFraends, rvRTCTable)
        }

        initWebRTCPeerManager()

        rvRTCTable.adapter = adapter

        // In full screen, a single tap toggles the controls and a double tap returns to the grid.
        flMaxLayout.setOnTouchListener(OnGestureTouchListener(this, object : OnGestureTouchListener.OnClickListener {
            override fun onSingleClick() {
                toggleCtrlFragDisplay()
            }

            override fun onDoubleClick() {
                hideMaxSurface()
            }
        }))

        adapter.onItemClickListener = (object : MultiVideoAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                toggleCtrlFragDisplay()

            }

            override fun onItemDoubleClick(position: Int) {
                val member = adapter.roomUsers[position]
                showMaxSurface(member)
            }
        })

        // Returning false lets the RecyclerView still handle the touch, so item taps and scrolling
        // keep working; every press also toggles the controls.
        rvRTCTable.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                toggleCtrlFragDisplay()
            }
            
            return@setOnTouchListener false
        }

        // setupCallNum runs while the transaction is still uncommitted, with the tile count the
        // adapter already holds.
        supportFragmentManager.beginTransaction().apply {
            add(R.id.control_framelayout, controlFragment)
            controlFragment.setupCallNum(adapter.itemCount)
            // For an incoming invite the ringtone starts and the answer/refuse panel is stacked
            // over the control panel in the same container.
            if (room!!.isCallInvite) {
                SoundPlayUtils.incomingTelegram()
                add(R.id.control_framelayout, callInviteFragment)
            }
        }.commit()
        setCallInProgressNotification()
    }

    private fun initWebRTCPeerManager() {
        // The full-screen renderer shares the peer's EGL context so remote video frames can be
        // drawn into it; media overlay keeps this surface above other surfaces in the window.
        glMasterSurface.init(NBMWebRTCPeer.getEglContext(), null)
        glMasterSurface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        glMasterSurface.setZOrderMediaOverlay(true)
    }


    /**
     * Back is swallowed; the call is left only through hang-up, refuse, minimize or room events.
     */
    override fun onBackPressed() {}

    override fun onRestart() {
        super.onRestart()
        // Returning to the screen stops any pending home-screen poll and tears down the floating
        // window if one was bound.
        handler.removeCallbacks(homeWinTask)
        resetTarget()
    }

    override fun onStop() {
        super.onStop()
        // isMinAction is set by the minimize button, which moves to another activity itself, so
        // polling is only needed when the user left some other way.
        if (!isMinAction) {
            handlerHomeWin()
        }
    }

    override fun onDestroy() {
        // isStart is true exactly while startFloat's binding has not been undone by resetTarget.
        if (isStart) {
            unbindService(mVideoServiceConnection)
        }
        glMasterSurface.release()
        SoundPlayUtils.stopPlay()
        // Without room data initView returned early and the control fragment was never added.
        if (room != null) {
            controlFragment.stopAudio()
            controlFragment.stopCallTime()
        }
        // The room is told whether the call had actually started before it closes.
        room?.close(controlFragment.isStartCall)
        EventBus.getDefault().unregister(this)
        nm.cancelAll()
        super.onDestroy()
    }

    // 监听浮窗的服务
    private val mVideoServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The binder must be the service's own MyBinder; the service receives whether the call
            // has started and the elapsed call time.
            val binder = service as FloatMultiVideoWindowService.MyBinder
            floatVideoWindowService = binder.service
            floatVideoWindowService?.setEglContext(controlFragment.isStartCall,controlFragment.getCallTime())
        }

        override fun onServiceDisconnected(name: ComponentName?) {
        }
    }

    /**
     * Auto-hide does nothing before the call starts, so the controls stay up while ringing.
     */
    private val ctrlHideTask = Runnable {
        if (!controlFragment.isStartCall) {
            return@Runnable
        }
        // A 1000 ms fade from opaque to transparent; the listener hides the container only when
        // the fade ends.
        val animation = AlphaAnimation(1.0f, 0.0f).apply {
            duration = 1000
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    control_framelayout.visibility = View.GONE
                }

                override fun onAnimationRepeat(animation: Animation?) {}
            })
        }
        control_framelayout.animation = animation
    }

    private fun toggleCtrlFragDisplay() {
        // Hiding by hand also cancels a pending auto-hide so it cannot fire on the already hidden
        // panel.
        if (control_framelayout.visibility == View.VISIBLE) {
            control_framelayout.visibility = View.GONE
            control_framelayout.removeCallbacks(ctrlHideTask)
        } else {
            control_framelayout.visibility = View.VISIBLE
        }
    }

    //自动隐藏控制面板;
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The event is dispatched first so children handle it regardless of the auto-hide logic.
        val result = super.dispatchTouchEvent(ev)
        Log.e("VideoNewControlFragment", "dispatchTouchEvent:" + result)
        // Each press during a call cancels and reposts the task, so the controls hide 5000 ms
        // after the last press, not the first.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN && controlFragment.isStartCall) {
            control_framelayout.removeCallbacks(ctrlHideTask)
            control_framelayout.postDelayed(ctrlHideTask, HIDE_COUNTDOWN)
        }
        return result
    }

    /**
     * Polls every 500 ms until the home screen is in front, then moves the task back and offers
     * the floating window. Polling stops once the activity is finishing or has started again.
     */
    private val homeWinTask: Runnable = Runnable {
        if (isFinishing) {
            return@Runnable
        }
        if (OSUtils.isHomeWin(this@MultiVideoActivity)) {
            moveTaskToBack(true)
            showFloatDialog()
        } else {
            handlerHomeWin()
        }
    }

    private fun handlerHomeWin() {
        // 轮询检测是否已回到桌面
        handler.removeCallbacks(homeWinTask)
        handler.postDelayed(homeWinTask, 500)
    }

    /**
     * Does nothing unless startFloat bound the service; otherwise it unbinds, clears the reference
     * and re-arms the onStop polling.
     */
    private fun resetTarget() {
        if (!isStart) {
            return
        }
        isStart = false
        isMinAction = false
        unbindService(mVideoServiceConnection)
        floatVideoWindowService = null
    }

    private fun minimize() {
        // Setting isMinAction first keeps the following onStop from starting the home-screen poll.
        isMinAction = true
        SharedPreferencesHelper.putBoolean(this, "homeFloatPermission", true)
        startPreviousActivity()
    }

    private fun startPreviousActivity() {
        val previousActivity = MyApplication.getPreviousActivity()
        // When the previous activity is this same call screen, nothing is started.
        if (previousActivity == null || previousActivity !is MultiVideoActivity) {
            val intent: Intent
            // 之前的 activity 为 null 时，TransparentActivity 作为中间跳板
            if (previousActivity == null) {
                // The task is sent back first, so the call screen is not left in front of the
                // TransparentActivity launched in its place.
                moveTaskToBack(true)
                intent = Intent(this, TransparentActivity::class.java)
            } else {
                intent = Intent(this, previousActivity.javaClass)
            }
            // NEW_TASK with RESET_TASK_IF_NEEDED brings the target's task forward;
            // overridePendingTransition(0, 0) drops the switch animation.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        // Only events aimed at "videoActivity" are handled, and of these only
        // "startFloatingWindow" changes anything, by binding the floating-window service.
        if (target == "videoActivity") {
            LogUtils.e("onMessageEventReceiver", behavior)
            when (behavior) {
                "joinVoice" -> {
                    LogUtils.e("TAG", "收到消息！")
                }

                "cancelFinishVoice" -> {

                }

                "busyFinishVoice" -> {

                }

                "finishVoiceRTC" -> {

                }

                "finishVoice" -> {

                }

                "startFloatingWindow" -> {
                    startFloat()
                }
            }
        }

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
        // Flagged before binding so onDestroy and resetTarget unbind even if the connection has
        // not reported in yet; BIND_AUTO_CREATE creates the service if it is not running.
        isStart = true
        bindService(Intent(this, FloatMultiVideoWindowService::class.java), mVideoServiceConnection, Context.BIND_AUTO_CREATE)
    }

    /**
     * 取消通知栏通知，没有房间参数时关闭页面
     */
    private fun cancelNotication() {
        // One notification is always cleared; the second is cleared only on the path that also
        // closes the screen for lack of a RoomParam.
        nm.cancel(313376)
        if (!intent.hasExtra(MESSAGE_KEY)) {
            nm.cancel(313377)
            finish()
        }
    }

    inner class CallInviteObserver : CallInviteFragment.OnCallInviteEvent {
        override fun onAnswerCaller() {
            // The invite panel is removed before joining, leaving the control panel underneath.
            supportFragmentManager.beginTransaction().apply {
                remove(callInviteFragment)
            }.commit()
            room?.joinRoom()
        }

        override fun onRefused() {
            // Refusing informs the room before finishing; onBusy finishes without telling the
            // room, and onDestroy then closes it.
            room?.refusedCall()
            finish()
        }

        override fun onBusy() {
            finish()
        }

        override fun onMinimize() {
            minimize()
        }
    }

    inner class CallCtrlObserver : CallControlFragment.OnCallControlEvent {

        override fun onAddFriend() {
            // Picked friends become User objects with the last flag false and are added to the
            // grid before the room is asked to call them, so their tiles appear at once. Current
            // member ids go to the picker as strings.
            RTCAddFriendFragment { lFriendInfoList ->
                val userList = mutableListOf<User>()
                lFriendInfoList.forEach {
                    userList.add(User(it.friend_id.toLong(), it.name, it.avatar, it.dialCode, it.mobile, false))
                }

                userList.forEach {
                    adapter.addUser(it)
                }
                room?.callFriend(userList)
                controlFragment.setupCallNum(adapter.itemCount)

            }.show(supportFragmentManager, "RTCAddFriendFragment", adapter.roomUsers.map { user -> user.userId.toString() }.toMutableList() as ArrayList<String>?)
        }

        override fun onCameraChange() {
            room?.switchCamera()
        }

        override fun onOpenVideo(openVideo: Boolean) {
            // The local tile is found by the user's id as a string; if full screen shows the local
            // user, it is redrawn as video or as avatar to match.
            room?.enableLocalVideo(openVideo)
            adapter.notifyStream(userId.toString(), openVideo)
            if (isShowMaster && userId == masterRenderUser?.userId) {
                masterRenderUser?.mediaType = if (openVideo) "video" else "audio"
                showMaxSurface(masterRenderUser!!)
            }
        }

        /**
         * The reported duration is not used here; finishing leads to onDestroy, which stops the
         * timer and closes the room.
         */
        override fun onHangUp(duration: Int) {
            finish()
        }

        override fun onMicEnabled(micEnabled: Boolean) {
            room?.enableAudio(micEnabled)
        }

        override fun onMinimize() {
            minimize()
        }

    }

    inner class RoomListener : Room.OnRoomListener {

        override fun memberJoin(user: User) {
            adapter.addUser(user)
            controlFragment.setupCallNum(adapter.itemCount)
        }

        override fun memberLeave(user: User, memberLeaveType: Int, mediaType: String) {
            // A member who leaves disappears at once, while busy or refusing members first show a
            // status line on their tile for 2000 ms. In each case the screen closes when one tile
            // remains: with three tiles, one leaving gives two, and a second leaving gives one,
            // which finishes.
            when (memberLeaveType) {
                Room.MEMBER_LEAVE_TYPE_OUT -> {
                    adapter.removeUser(user.userId)
                    controlFragment.setupCallNum(adapter.itemCount)
                    if (adapter.itemCount == 1) {
                        finish()
                    }
                }
                Room.MEMBER_LEAVE_TYPE_BUSY -> {
                    adapter.notifyStatus(user.userId.toString(), getString(R.string.the_other_party_is_busy))
                    handler.postDelayed({
                        adapter.removeUser(user.userId)
                        controlFragment.setupCallNum(adapter.itemCount)
                        if (adapter.itemCount == 1) {
                            finish()
                        }
                    }, 2000)
                }
                Room.MEMBER_LEAVE_TYPE_REFUSED -> {
                    adapter.notifyStatus(user.userId.toString(), getString(if (mediaType == "video") R.string.your_video_invitation_was_rejected else R.string.your_voice_invitation_was_rejected))
                    handler.postDelayed({
                        adapter.removeUser(user.userId)
                        controlFragment.setupCallNum(adapter.itemCount)
                        if (adapter.itemCount == 1) {
                            finish()
                        }
                    }, 2000)
                }
            }
        }

        override fun joinRoom() {
            // The control panel starts its call timer; a floating window bound by then is told one
            // second later that the call is live.
            controlFragment.startCall()
            Handler().postDelayed({
                floatVideoWindowService?.callingStatus(true)
            }, 1000)
        }

        override fun roomClosed() {
            finish()
        }

        override fun refreshMemberVideo(user: User) {
            // Only the member's tile is updated; a full-screen view of this member is left
            // unchanged.
            adapter.notifyStream(user.userId.toString(), user.isOpenVideo)
        }

        override fun switchMedia(user: User) {
            adapter.notifyStream(user.userId.toString(), user.mediaType == "video")
            // The tile always follows the new media type; the full-screen view is rebuilt only if
            // it currently shows this same member.
            if (isShowMaster) {
                val userId = user.userId
                masterRenderUser?.let {
                    if (userId == it.userId) {
                        showMaxSurface(user)
                    }
                }
            }
        }

    }

    private fun showMaxSurface(user: User) {
        isShowMaster = true
        masterRenderUser = user

        flMaxLayout.visibility = View.VISIBLE
        // Audio shows the avatar and hides the surface, video does the reverse, and any other
        // media type hides both.
        ivMaxAvatar.visibility = if (user.mediaType == "audio") View.VISIBLE else View.GONE
        glMasterSurface.visibility = if (user.mediaType != "video") View.GONE else View.VISIBLE

        // The hint appears only while the stored first-use flag says so.
        if (AppSharePre.isFirstUseRTCFullScreen()) {
            ToastUtils.getInstance().showDoubleClickHintToast(getString(R.string.double_click_again_to_exit_the_full_screen))
        }

        if (user.mediaType == "video") {
            // Video attaches the full-screen renderer to the member's stream and starts stats;
            // otherwise the renderer is detached and the avatar loaded.
            room?.attachRendererToStream(user.userId, glMasterSurface)
            room?.startStats(user.userId)
        } else {
            ivMaxAvatar.loadAvatar(user.avatar)
            room?.unattachRendererToStream(user.userId, glMasterSurface)
        }
    }

    private fun hideMaxSurface() {
        // Returns if full screen was never opened; otherwise hides the layout, stops stats and
        // detaches the renderer for the last shown member.
        if (masterRenderUser == null) {
            return
        }
        isShowMaster = false
        flMaxLayout.visibility = View.GONE
        glMasterSurface.visibility = View.GONE
        room?.cancelStats(masterRenderUser!!.userId)
        room?.unattachRendererToStream(masterRenderUser!!.userId, glMasterSurface)
    }

    private fun showFinishingError(title: String, message: String) {
        // An alert whose OK button closes the screen.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                this@MultiVideoActivity.finish()
            }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    private fun setCallInProgressNotification() {}

    companion object {
        const val TAG = "MultiVideoActivity"
        const val MESSAGE_KEY = "message"
        private const val HIDE_COUNTDOWN = 5000L

        fun call(context: Context, mediaType: String, callList: List<User>) {
            AppSharePre.getPersonalInfo().apply {
                // The caller comes from the stored personal info, and the non-null assertion
                // throws if its id is not numeric. Every callee's mediaType is overwritten in the
                // passed list itself, and -1 marks that the call has no room id yet.
                val caller = User(id.toLongOrNull()!!, name, avatar, dialCode, mobile,false).apply { this.mediaType = mediaType }
                callList.forEach {
                    it.mediaType = mediaType
                }
                val roomParam = RoomParam(-1L, caller, System.currentTimeMillis(), mediaType, callList)
                start(context, roomParam)
            }
        }

        /**
         * Saves the call log and its members before starting the screen, so a second answer for
         * the same session yields null from callModelToRoomParam and opens nothing. Without
         * network nothing is saved, so a later answer for the session can still open it.
         */
        fun answer(context: Context, callModel: CallModel) {
            val userInfo = AppSharePre.getPersonalInfo()
            val roomParam = callModelToRoomParam(callModel)
            if (roomParam != null) {
                if (!NetworkUtil.checkNet(context)) {
                    ToastUtils.getInstance().shortToast(context.getString(R.string.please_check_your_network))
                    return
                }
                // The log is tied to the local user, and toLong throws if the stored id is not
                // numeric; each member row is saved after the log, and only then is the screen
                // started.
                RTCCallLog.roomParamToLog(roomParam, userInfo.id.toLong()).apply {
                    save()
                    this.members.forEach { it.save() }
                    start(context, roomParam)
                }
            }
        }

        fun callModelToRoomParam(callModel: CallModel): RoomParam? {
            val callList = mutableListOf<User>()
            val userIds = HashSet<Long>()

            // Members are merged without duplicates, callList first, so the first copy of a user
            // wins: callList ids 5 and 7 with participants 7 and 9 give 5, 7, 9, with user 7 taken
            // from callList.
            callModel.callList.forEach {
                if (userIds.add(it.userId)) {
                    callList.add(it)
                }
            }
            callModel.participants.forEach {
                if (userIds.add(it.userId)) {
                    callList.add(it)
                }
            }
            val roomParam = RoomParam(callModel.roomId, callModel.sender, callModel.callTime, callModel.mediaType, callList)
            // A session is keyed by room id and call time, so room 42 called at 1000 gives
            // "42-1000"; a saved log for that key makes the method return null.
            val sessionId = callModel.roomId.toString() + "-" + callModel.callTime.toString()
            // 已有该会话的通话记录时不再处理
            if (RTCCallLogDao.findLogBySessionId(sessionId) != null) {
                return null
            }
            return roomParam
        }

        private fun start(context: Context, roomParam: RoomParam) {
            Log.e(TAG, roomParam.callList.size.toString())
            // A second network check, so outgoing calls from call() are also refused offline.
            if (!NetworkUtil.checkNet(context)) {
                ToastUtils.getInstance().shortToast(context.getString(R.string.please_check_your_network))
                return
            }
            // NEW_TASK is needed because the context may be a non-activity context such as the
            // application.
            context.startActivity(Intent(context, MultiVideoActivity::class.java)
                    .putExtra(MESSAGE_KEY, roomParam)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        private fun getRoomParam(intent: Intent): RoomParam {
            if (intent.hasExtra(MESSAGE_KEY)) {
                // The cast throws ClassCastException if the extra holds another Parcelable type.
                val any = intent.getParcelableExtra<Parcelable>(MESSAGE_KEY)
                return any as RoomParam
            } else {
                throw IllegalArgumentException("roomParam cannot be null")
            }
        }



        fun openNotify() {
        }
    }
}
