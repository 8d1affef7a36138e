/*
 * The main tabbed screen shown after login. It hosts four lazily created fragments plus one for
 * the mine tab, and draws red badges on the bottom navigation items. onCreate sends users with no
 * stored personal info to LoginActivity, and otherwise registers with EventBus and asks for
 * contact permissions. initView handles the launch intent, wires the navigation and fires the
 * startup requests. EventBus events on the main thread, server callbacks and push retries on a
 * lazy Handler then refresh the badges until onDestroy clears the Handler and unregisters.
 */
package com.evnovik.im.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import com.lzy.okgo.OkGo
import com.tbruyelle.rxpermissions2.RxPermissions
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.base.BaseActivity
import com.evnovik.im.common.ext.show
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.listener.ListenableFuture
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.common.net.FriendInterface
import com.evnovik.im.common.net.NotifyInterface
import com.evnovik.im.common.net.UserInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.BadgeUtils
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.GenerateRecordUtils
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.common.utils.ThreadUtil
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.PrivacyDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ChatPushStatus
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.ReadCountModel
import com.evnovik.im.core.response.ReadFlagResponse
import com.evnovik.im.fragment.CallsFragment
import com.evnovik.im.fragment.ContactsFragment
import com.evnovik.im.fragment.MessageFragment
import com.evnovik.im.fragment.MineFragment
import com.evnovik.im.fragment.trends.TrendsFragment
import com.evnovik.im.helper.AccountHelper
import com.evnovik.im.helper.CommonInterface
import com.evnovik.im.helper.CryptoHelper
import com.evnovik.im.helper.MessageHelper
import com.evnovik.im.helper.ToggleHelper
import com.evnovik.im.jobs.RefreshPreKeysJob
import com.evnovik.im.service.WebSocketService
import com.evnovik.im.utils.EaseNotifier
import com.evnovik.im.utils.ShortcutsManager
import me.leolin.shortcutbadger.ShortcutBadger
import io.reactivex.functions.Consumer
import java.util.concurrent.ExecutionException
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import q.rorbin.badgeview.QBadgeView
import q.rorbin.badgeview.Badge

class IndexActivity : BaseActivity() {

    /**
     * Index of the selected tab, written by the navigation listener: 0 message, 1 calls, 2
     * contacts, 3 mine.
     */
    private var position = 0
    /**
     * Cached badges for the contacts, message and mine tabs. Each stays null until its safety
     * getter builds it without an exception, so a failed build is tried again on the next access.
     */
    private var badgeView: Badge? = null
    private var messageBadgeView: Badge? = null
    private var mineView: Badge? = null
    /**
     * Holds the last value passed to showMineBadge.
     */
    var versionAble = false

    /**
     * Public because RoomSettingCallback refreshes its conversations. The first access creates the
     * fragment and commits a transaction that adds it to frame_layout; later accesses return the
     * same instance, so each tab fragment is added only once. Even onBackPressed or a pending chat
     * launch can be that first access.
     */
    val messageFragment by lazy {
        MessageFragment().also {
            supportFragmentManager.beginTransaction().add(com.rendara.bluebean.R.id.frame_layout, it).commit()
        }
    }
    private val callsFragment by lazy {
        CallsFragment().also {
            supportFragmentManager.beginTransaction().add(com.rendara.bluebean.R.id.frame_layout, it).commit()
        }
    }
    private val trendsFragment by lazy {
        TrendsFragment().also {
            supportFragmentManager.beginTransaction().add(com.rendara.bluebean.R.id.frame_layout, it).commit()
        }
    }
    private val contactsFragment by lazy {
        ContactsFragment().also {
            supportFragmentManager.beginTransaction().add(com.rendara.bluebean.R.id.frame_layout, it).commit()
        }
    }


    override fun initView() {
        initIntent()
        initNavigation()
        initInterfaceRequest()
    }

    //初始化检查：同步会话设置、好友与群组列表、千人群记录及隐私设置
    private fun checkInit() {
        // The bundle below is filled but not passed on; the flag itself picks the branch.
        val checkInit = intent.getBooleanExtra("check_init", false)
        val bundle = Bundle()
        bundle.putBoolean("check_init", checkInit)
        // Only tests whether the key exists, not its stored value.
        val isThousands = SharedPreferencesHelper.contain(this, "isThousands")
        // A requested full check pulls room settings from the server, syncs the friend and group
        // lists on a worker thread and resets notification toggles. Otherwise the token is
        // refreshed, groups are fetched and room setting records are built locally, after which
        // the conversations are redrawn.
        if (checkInit) {
            FriendInterface.getRoomSettingList(RoomSettingCallback(this))
            ThreadUtil.executeSubThread(SyncListsTask)
            NotifyInterface.resetNotification(ToggleHelper.toggle, ToggleHelper.rtcToggle)
        } else {
            CommonInterface.refreshToken()
            MessageHelper.getGroupList()
            GenerateRecordUtils.init()
            GenerateRecordUtils.generateRoomSettingRecord(this) {
                messageFragment.updateConversation()
            }
        }
        // The thousands record is built when the key has never been written, or on every full
        // check.
        if (!isThousands || checkInit) {
            GenerateRecordUtils.generateThousands(this)
        }
        GenerateRecordUtils.generateOfficial(intent.getBooleanExtra("first_register", false))
        // The privacy record is fetched on a full check, or when there is no local record yet.
        if (checkInit || PrivacyDao.getRecord() == null) {
            UserInterface.generatedPrivacy(PrivacyRecordCallback())
        }
    }

    //获取消息conversation角标
    private val messageBadgeViewSafety: Badge?
        get() {
            // Builds the message tab badge (menu item 0) on first use. When BadgeUtils.isDelayed
            // is set, it stores the gap between half the item width and the icon width as the
            // shared horizontal offset; for example a 120 px item with a 24 px icon gives 60 - 24
            // = 36. Any exception is printed and the field stays null.
            if (messageBadgeView == null) {
                try {
                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    val menuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
                    val itemView = menuView.getChildAt(0)
                    if (BadgeUtils.isDelayed) {
                        val icon = itemView.findViewById<View>(R.id.icon)
                        val width = icon.width
                        val space = itemView.width / 2 - width
                        BadgeUtils.spaceWidth = space.toFloat()
                    }
                    val badgeView = QBadgeView(this)
                    badgeView.bindTarget(itemView)
                    messageBadgeView = badgeView.setExactMode(false).setShowShadow(false).setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.redDot))
                            .setGravityOffset(BadgeUtils.spaceWidth, 3f, false)
                } catch (ignored: Exception) {
                    ignored.printStackTrace()
                }

            }
            return messageBadgeView
        }

    //获取通话角标
    private val callBadgeView by lazy {
        val itemRoot = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        val bottomNavigationView = itemRoot.getChildAt(0) as BottomNavigationMenuView
        val itemView = bottomNavigationView.getChildAt(1)
        //创建图标
        val badgeView = QBadgeView(this)
        badgeView.bindTarget(itemView)
        badgeView.setExactMode(false).setShowShadow(false)
                .setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.redDot))
                .setGravityOffset(BadgeUtils.spaceWidth, 3f, false)
    }

    //获取通讯录角标
    private val badgeViewSafety: Badge?
        get() {
            // Contacts tab badge (menu item 2). It reuses the current shared offset and never
            // recomputes it.
            if (badgeView == null) {
                try {
                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    val itemView = ((bottomNavigationView.getChildAt(0) as BottomNavigationMenuView).getChildAt(2))
                    val badgeView = QBadgeView(this)
                    badgeView.bindTarget(itemView)
                    this.badgeView = badgeView.setShowShadow(false).setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.redDot))
                            .setGravityOffset(BadgeUtils.spaceWidth, 3f, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return badgeView
        }

    //我的角标
    private val mineViewSafety: Badge?
        get() {
            // Mine tab badge (menu item 3), pinned to the top end of the item. It recomputes the
            // shared offset the same way as the message badge when isDelayed is set.
            if (mineView == null) {
                try {
                    val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                    val bottomNavigationMenuView = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
                    val itemView = bottomNavigationMenuView.getChildAt(3)
                    if (BadgeUtils.isDelayed) {
                        val icon = itemView.findViewById<View>(R.id.icon)
                        val width = icon.width
                        val space = itemView.width / 2 - width
                        BadgeUtils.spaceWidth = space.toFloat()
                    }
                    val badgeView = QBadgeView(this)
                    badgeView.bindTarget(itemView)
                    mineView = badgeView.setShowShadow(false).setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.redDot)).setBadgeGravity(Gravity.TOP or Gravity.END)
                            .setGravityOffset(BadgeUtils.spaceWidth, 3f, false)

                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            return mineView
        }

    /**
     * The combined permission request emits true only when both contact permissions are granted;
     * ContactPermissionConsumer then starts the contact load.
     */
    private fun getNeedUpLoadContact() {
        val requester = RxPermissions(this)
        requester.request(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
                .subscribe(ContactPermissionConsumer)
    }

    /**
     * Retries every 15000 ms through the handler until personal info, a push token and an access
     * token all exist, then saves the device token once and stops. initXgPush runs again on each
     * attempt while personal info is present. Pending retries are dropped in onDestroy.
     */
    private fun getToken() {
        if (AppSharePre.getPersonalInfo() != null) {
            MyApplication.getInstants().initXgPush()
            val token = AppSharePre.getPushToken()
            if (token.isNullOrEmpty()) {
                handler?.postDelayed({ getToken() }, 15000)
            } else {
                val accessToken = AppSharePre.getToken()
                if (!accessToken.isNullOrEmpty()) {
                    CommonInterface.saveDeviceToken(AppSharePre.getPushToken(), null)
                } else {
                    handler?.postDelayed({ getToken() }, 15000)
                }
            }
        } else {
            handler?.postDelayed({ getToken() }, 15000)
        }

    }

    /**
     * Set by showLinkmanBadge: View.VISIBLE while the contacts badge is shown, View.GONE
     * otherwise.
     */
    var linkReadable = View.GONE
    /**
     * The no-argument Handler binds to the looper of the thread that first touches it, which is
     * the main thread when reached from getToken or onDestroy.
     */
    private val handler: Handler? by lazy { Handler() }
    /**
     * Leaves edit mode in the message list first. Otherwise it sends the task to the background
     * instead of finishing, so this activity stays alive.
     */
    override fun onBackPressed() {
        if (messageFragment.isEdit()) {
            messageFragment.updateMenuState(true)
            return
        }
        moveTaskToBack(true)
    }

    private fun hideBadgeView() {
        val badgeView = badgeViewSafety
        badgeView?.hide(true)
    }

    /**
     * The message queue is cleared before the login check. Without personal info the method
     * returns before the layout is set and before EventBus registration, so nothing below runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MessageHelper.clearMessageque()
        if (AppSharePre.getPersonalInfo() == null) {
            startActivity(LoginActivity::class.java)
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        MyApplication.getInstance().initializeExpiringMessageManager()
        EventBus.getDefault().register(this)
        getNeedUpLoadContact()
    }

    /**
     * initGo receives the personal info before the jobs and requests that follow; checkInit runs
     * last.
     */
    private fun initInterfaceRequest() {
        MyApplication.getInstants().initGo(AppSharePre.getPersonalInfo())
        MyApplication.getInstants().jobManager.add(RefreshPreKeysJob(MyApplication.getContext()))
        CryptoInterface.encryptedEnabled()
        AccountHelper.verifyUser(this)
        getToken()
        questReadFlag()
        CryptoHelper.getCryGroups()
        showMessageUnRead()
        checkInit()
    }

    /**
     * Screen metrics and shortcuts are set up before the launch intent is handled.
     */
    private fun initIntent() {
        DisplayUtils.getScreenPoint(this)
        ShortcutsManager.initShortcuts(this)
        initNewIntent(intent)
    }

    /**
     * The mine fragment is a local lazy value captured by the listener, so it is created at most
     * once for that listener. The listener returns true so the tapped item is drawn as selected.
     * Setting selectedItemId at the end runs the listener, so the message tab is created and shown
     * at startup.
     */
    private fun initNavigation() {
        val mineFragment by lazy {
            MineFragment().also {
                supportFragmentManager.beginTransaction().add(com.rendara.bluebean.R.id.frame_layout, it).commit()
            }
        }
        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_calls ->  {
                    position = 1
                    callsFragment.show()
                }
                R.id.navigation_contact -> {
                    position = 2
                    contactsFragment.show()
                }
                R.id.navigation_mine ->  {
                    position = 3
                    mineFragment.show()
                }
                R.id.navigation_message -> {
                    position = 0
                    messageFragment.show()
                }
            }
            true
        }
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = R.id.navigation_message
    }

    /**
     * Handles the same intent extras for both the launch intent and onNewIntent. Type 1 opens the
     * QR code page. Type 2 asks for the camera and opens the scanner only if it is granted.
     */
    private fun initNewIntent(intent: Intent?) {
        // A serialized friend extra wins; otherwise a push for a single chat looks up the friend
        // by roomId. Any other case gives null. The intent!! here relies on the null check below.
        fun friendInfo(): FriendInfo? {
            return if (intent!!.hasExtra("friendInfoList")) {
                intent.getSerializableExtra("friendInfoList") as FriendInfo?
            } else {
                if (intent.extras != null && intent.extras!!.containsKey("chatType")) {
                    if (intent.extras?.getString("chatType") == ChatPushStatus.singleChat.type) {
                        return FriendInfoDao.getFriend(intent.extras?.getString("roomId"))
                    }
                }
                null
            }
        }
        // Same lookup for groups: a serialized extra first, else a group chat push resolved
        // through GroupDao by roomId.
        fun groupInfo(): GroupInfo? {
            return if (intent!!.hasExtra("groupInfoList")) {
                intent.getSerializableExtra("groupInfoList") as GroupInfo?
            } else {
                if (intent.extras != null && intent.extras!!.containsKey("chatType") &&
                        intent.extras?.getString("chatType") == ChatPushStatus.groupChat.type) {
                    return GroupDao.getGroupInfo(intent.extras?.getString("roomId"))
                }
                null
            }
        }
        if (null != intent) {
            if (intent.hasExtra("type")) {
                when (intent.getIntExtra("type", -1)) {
                    1 -> startActivity(MyQRCodeActivity::class.java)
                    2 -> RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(Consumer { granted ->
                            if (granted) {
                                QRCodeScanActivity.start(this, true)
                            }
                        })
                }
            }
            val friendInfo = friendInfo()
            // A friend takes precedence over a group. The chat opens 500 ms later through the
            // navigation view; if neither is found, the posted runnable does nothing.
            if (null != friendInfo) {
                findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                        .postDelayed({ messageFragment.startChatActivity(friendInfo) }, 500)
            } else {
                val groupInfo = groupInfo()
                findViewById<BottomNavigationView>(R.id.bottomNavigationView).postDelayed({ groupInfo?.let { messageFragment.startChatActivity(it) } }, 500)
            }
        }
    }

    /**
     * Runs on every onStart; starting an already running service only delivers the intent to it
     * again.
     */
    private fun initService() {
        val intent = Intent(applicationContext, WebSocketService::class.java)
        startService(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes pending getToken retries. Runnables posted on the navigation view are not on
        // this handler.
        handler?.removeCallbacksAndMessages(null)
        EventBus.getDefault().unregister(this)
        // Cancels OkGo requests tagged "DOWNLOAD_TAG".
        OkGo.getInstance().cancelTag("DOWNLOAD_TAG")
    }

    // This method will be called when a MessageEvent is posted
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        // Events are routed by their target string: "indexActivity" drives the message list
        // loading state, and "mainActivity" drives the badges. Unknown targets and behaviors are
        // ignored. MAIN delivery lets badge views be touched directly.
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "indexActivity") {
            when (behavior) {
                "messageStartRefresh" ->
                        messageFragment.startLoading(messageEvent.type)

                "messageEndRefresh" ->
                        messageFragment.finishLoading()

            }

        } else if (target == "mainActivity") {
            when (behavior) {
                "friendDotHide" ->
                    showLinkmanBadge(false, null)

                "newFriendRequest" ->
                    questReadFlag()

                "updateMessage" ->
                    showMessageUnRead()

                else -> {
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        initNewIntent(intent)
    }

    /**
     * Every time the activity starts, the service is started again and pending notifications are
     * cleared.
     */
    override fun onStart() {
        super.onStart()
        initService()
        val notifier = EaseNotifier(this)
        notifier.cancelNotification()
    }

    /**
     * The contacts badge shows when isNewFlag is true or count is above 0. count must be non-null
     * in every response, because both the comparison and showLinkmanBadge force-unwrap it.
     */
    private fun questReadFlag() {
        CommonInterface.getReadFlag(object : BaseRequestCallback<ReadFlagResponse>() {
            public override fun onSuccess(readFlagModel: ReadFlagResponse) {
                if (readFlagModel.isNewFlag == true || readFlagModel.count!! > 0) {
                    showLinkmanBadge(true, readFlagModel.count)
                } else {
                    showLinkmanBadge(false, null)
                }
            }
        })
    }

    /**
     * Sets the badge text directly, for example 3 becomes "3".
     */
    private fun showBadgeView(number: Int) {
        badgeViewSafety?.setBadgeText(number.toString())
    }

    private fun showLinkmanBadge(showBadge: Boolean, count: Int?) {
        if (showBadge) {
            showBadgeView(count!!)
            linkReadable = View.VISIBLE
        } else {
            hideBadgeView()
            linkReadable = View.GONE
        }
    }

    /**
     * When isDelayed is set, the update waits 500 ms, so the message badge getter reads the
     * navigation item widths after layout. The calls badge is updated in the same step.
     */
    private fun showMessageBadgeView(messageResultCount: Int, voiceCount: Int?) {
        if (BadgeUtils.isDelayed) {
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).postDelayed({
                messageBadgeViewSafety?.setBadgeNumber(messageResultCount)
                showCallsBadgeView(voiceCount)
            }, 500)
        } else {
            messageBadgeViewSafety?.setBadgeNumber(messageResultCount)
            showCallsBadgeView(voiceCount)
        }
    }

    /**
     * A null count is shown as 0.
     */
    fun showCallsBadgeView(voiceCount: Int?) {
        callBadgeView.setBadgeNumber(voiceCount ?: 0)
    }

    /**
     * The unread listener may not run on the main thread, so badge work is moved there. finalTotal
     * goes to the message tab, realTotal to the launcher icon and rtcTotal to the calls tab; null
     * data gives 0 for the first two. A failure is ignored, so the badges keep their old values.
     */
    private fun showMessageUnRead() {
        MessageHelper.getUnReadCount().addListener(object : ListenableFuture.Listener<ReadCountModel> {
            override fun onSuccess(data: ReadCountModel?) {
                runOnUiThread {
                    val messageResultCount = data?.finalTotal ?: 0
                    ShortcutBadger.applyCount(this@IndexActivity, data?.realTotal ?: 0)
                    showMessageBadgeView(messageResultCount, data?.rtcTotal)
                }
            }
            override fun onFailure(e: ExecutionException?) {
            }
        })
    }

    /**
     * Takes a View visibility constant such as View.GONE.
     */
    fun bottomVisible(visibility: Int) {
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility = visibility
    }

    /**
     * Records the flag in versionAble, then shows "1" on the mine tab or hides the badge.
     */
    fun showMineBadge(show: Boolean) {
        versionAble = show
        if (show) mineViewSafety?.setBadgeText("1") else mineViewSafety?.hide(true)
    }
}
