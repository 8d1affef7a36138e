/*
 * Runs the main tabbed screen after login. onCreate sends the user to the login screen when no
 * personal info is stored. Otherwise it inflates the layout, registers with EventBus and starts
 * the contact upload and cache loading. initView wires the bottom navigation, whose fragments are
 * added to one frame layout on first use, and starts the network setup, the permission prompts and
 * the version check. EventBus events and the read-flag query drive two QBadgeView badges on the
 * first two navigation items. linkReadable keeps the last contacts count between events.
 * SharedDataTool flags stop the autostart, battery and update prompts from repeating once
 * answered.
 */
package com.rendara.bluebean

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import application.MyApplication
import base.BaseActivity
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.lzy.okgo.OkGo
import com.tbruyelle.rxpermissions2.RxPermissions
import com.rendara.aillo.common.constants.Constants
import com.rendara.aillo.common.ext.show
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.listener.ListenableFuture
import com.rendara.aillo.common.net.FriendInterface
import com.rendara.aillo.common.net.UserInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.BadgeUtils
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.GenerateRecordUtils
import com.rendara.aillo.common.utils.OSUtils
import com.rendara.aillo.common.utils.ServiceUtil
import com.rendara.aillo.common.utils.SharedDataTool
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.database.RoomSettingRecords
import com.rendara.aillo.core.database.PrivacyRecord
import com.rendara.aillo.core.database.dao.PrivacyDao
import com.rendara.aillo.core.database.dao.RoomSettingHelper
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.ReadCountModel
import com.rendara.aillo.core.model.VersionResponse
import com.rendara.aillo.core.response.ReadFlagResponse
import com.rendara.bluebean.multirtc.MultiVideoActivity
import com.rendara.bluebean.multirtc.service.FloatMultiVideoWindowManager
import com.rendara.bluebean.multirtc.service.FloatMultiVideoWindowService
import com.rendara.lib_rtc.rtcws.global.RTCSocketHelper
import com.ixdania.contact.ContactDaoHelper
import com.ixdania.contact.ContactPersonVersionModel
import com.ixdania.contact.ContactThread
import com.ixdania.contact.QueryAllCallBack
import com.ixdania.contact.QueryCanUpCallBack
import com.ixdania.contact.utils.CheckUtils
import fragment.CallsFragment
import fragment.MineFragment
import fragment.NewContactsFragment
import helper.AccountHelper
import helper.CommonInterface
import helper.CryptoHelper
import helper.DataHelper
import helper.MessageHelper
import helper.RTCCallLogHelper
import helper.SocketHelper
import java.io.File
import java.util.concurrent.ExecutionException
import jobs.RefreshPreKeysJob
import kotlinx.android.synthetic.main.activity_main.*
import me.leolin.shortcutbadger.ShortcutBadger
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import q.rorbin.badgeview.Badge
import q.rorbin.badgeview.QBadgeView
import utils.ApplicationUtils
import utils.EaseNotifier
import utils.ShortcutsManager

/**
 * @description: 主页面
 */

class IndexActivity: BaseActivity() {

    /**
     * Badge on the second navigation item, which shows the contacts count; getBadgeView builds it
     * once and it stays null if building failed.
     */
    private var badgeView: Badge? = null
    //fragments
    private val callsFragment by lazy {
        // The transaction runs on first access of the property, so the calls fragment is added to
        // mainFrameLayout exactly once, when its tab is first selected.
        val fragment = CallsFragment()
        supportFragmentManager.beginTransaction()
                .add(R.id.mainFrameLayout, fragment)
                .commit()
        fragment
    }
    private val contactsFragment by lazy {
        // First access adds the fragment, and it may come from onMessageEvent calling showDot
        // before the contacts tab was ever opened.
        val fragment = NewContactsFragment()
        supportFragmentManager.beginTransaction()
                .add(R.id.mainFrameLayout, fragment)
                .commit()
        fragment
    }
    /**
     * Holds 1, 2 or 3 for the calls, contacts and mine tabs, set by the navigation listener.
     */
    private var position: Int = 0

    /**
     * onDestroy removes every callback and message queued on this handler, including the delayed
     * battery-optimization request.
     */
    private val handler by lazy { Handler() }

    /**
     * Badge on the first navigation item (index 0) for the call count; the horizontal offset is
     * BadgeUtils.getSpaceWidth() plus 35, and unlike getBadgeView no exception is caught here.
     */
    private val callBadgeView by lazy {
        val bottomChild = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
        val messageView = bottomChild.getChildAt(0)
        QBadgeView(this)
                .bindTarget(messageView)
                .setShowShadow(false)
                .setExactMode(false)
                .setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.redDot))
                .setGravityOffset(BadgeUtils.getSpaceWidth().toFloat() + 35f, 0f, true)

    }
    /**
     * Last contacts badge number; a newFriendRequest event with count -1 adds one to it.
     */
    var linkReadable: Int = 0
    var rxPermissions: RxPermissions? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without stored personal info the activity finishes before setContentView, so no layout,
        // EventBus registration or data loading happens.
        if (AppSharePre.getPersonalInfo() == null) {
            startActivity(this, VerifyLoginActivity::class.java)
            finish()
            return
        }

        setContentView(R.layout.activity_main)
        // Registration lets onMessageEvent and getToken receive events; a sticky TokenEvent posted
        // earlier is delivered at this point.
        EventBus.getDefault().register(this)

        //上传手机通讯录
        getNeedUpLoadContact()
        //缓存联系人数据
        DataHelper.setFriendMap()
        //提前搜索所有会话
        MessageHelper.getSessionList()
    }

    /**
     * The order matters: navigation setup selects the calls tab, network setup starts the sockets,
     * and only then are permissions requested and the version checked.
     */
    override fun initView() {
        initIntent()
        initNavigation()
        initInterfaceRequest()
        rxPermissions = RxPermissions(this)
        // The grant result does not change the branch: the first run shows the autostart dialog,
        // and later runs schedule the battery-optimization request 3000 ms later.
        rxPermissions?.request(*Constants.WRITE_READ, *Constants.AUDIO_PERMISSIONS)?.subscribe { b ->
            //第一次运行时提示用户开启自启动权限
            if (!SharedDataTool.getBoolean(this, "start_permission")) {
                val content = getString(R.string.start_permission_tips)
                DialogHelper.showSimpleDialog(this, content, DialogInterface.OnClickListener { dialog, which ->
                    OSUtils.jumpStartInterface(this)
                    // The flag is stored only when the positive button is pressed, so the dialog
                    // returns on the next start until then.
                    SharedDataTool.setBoolean(this, "start_permission", true)
                }, false).show()
            } else {
                try {
                    handler?.postDelayed({
                        // Skips the request if the activity started finishing during the 3-second
                        // delay.
                        if (isFinishing) return@postDelayed
                        ignoreBatteryOptimization(this)
                    }, 3000)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        //版本升级提醒
        checkNewVersion()
    }

    /**
     * 版本升级检查
     */
    private fun checkNewVersion() {
        // Once "no longer remind" stores 2 under this key, no version request is made at all.
        if (SharedDataTool.getInt(this, "version_codes_key") != 2) {
            CommonInterface.checkNewVersion(object : CommonInterface.OnCheckNewVersionCallback {
                override fun onSuccess(versionResponse: VersionResponse?) {
                    // Returns when the response is null or not successful, and the elvis return
                    // covers the null case.
                    if (!(versionResponse?.isSuccess ?: return)) return
                    val data = versionResponse.data ?: return
                    // Example: a server code of 3 shows a dialog, while a code of 2 or lower
                    // returns silently.
                    if (2 >= data.code) return //本地版本不低于最新版本则不提示
                    // online 1 offers update and "no longer remind"; online 2 offers only the
                    // update button; any other value shows nothing.
                    if (data.online == 1) {
                        DialogHelper.showSimpleDialog(this@IndexActivity,
                            getString(R.string.new_version_update) + data.versionNo,
                            null, data.updateMsg, getString(R.string.update_immediately),
                            DialogInterface.OnClickListener { dialog, which ->
                                rxPermissions!!.request(*Constants.WRITE_READ).subscribe { b ->
                                    dialog.dismiss()
                                    // The dialog is dismissed after the permission answer, and the
                                    // download starts only if storage access was granted.
                                    if (b) {
                                        doDownloadApk(data.versionUrl, data.fileName + ".apk", data.versionNo, false)
                                    }
                                }
                            },
                            getString(R.string.no_longer_remind),
                            DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                SharedDataTool.setInt(this@IndexActivity, "version_codes_key", 2)//再也不提醒？
                            },
                            true
                        ).show()
                    } else if (data.online == 2) {
                        DialogHelper.showSimpleDialog(this@IndexActivity,
                            getString(R.string.new_version_tips) + data.versionNo,
                            null, data.updateMsg, getString(R.string.update_immediately),
                            DialogInterface.OnClickListener { dialog, _ ->
                                rxPermissions!!.request(*Constants.WRITE_READ).subscribe { b ->
                                    dialog.dismiss()
                                    if (b) {
                                        // Same download path as the online 1 branch; this dialog
                                        // has no negative button.
                                        doDownloadApk(data.versionUrl, data.fileName + ".apk", data.versionNo, false)
                                    }
                                }
                            },
                            null, null,
                            false
                        ).show()
                    }
                }
            })
        }
    }

    /**
     * File(fileName).name keeps only the last path segment, for example "dir/app.apk" becomes
     * "app.apk"; the download goes under Constants.FILE_PATH, and on success the file is installed
     * if it exists, otherwise a toast is shown.
     */
    fun doDownloadApk(versionUrl: String, fileName: String, identification: String, cancelable: Boolean) {
        val apkName = File(fileName).name
        DialogHelper.showDownloadDialog(this, versionUrl, Constants.FILE_PATH, apkName, identification, cancelable, object : DialogHelper.OnDownloadListener {
            override fun onSuccess(file: File?) {
                if (file != null && file.exists()) {
                    ApplicationUtils.installApk(this@IndexActivity, file)
                } else {
                    ToastUtils.getInstance().shortToast(getString(R.string.the_apk_does_not_exist))
                }
            }

            override fun onFailure(e: Throwable) {

            }
        })
    }

    fun ignoreBatteryOptimization(activity: Activity) {
        // Returns early when the activity is finishing, when the request was already made, or
        // below API 28.
        if (activity.isFinishing) return
        if (SharedDataTool.getBoolean(activity, "ignoring_battery")) return
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val powerManager = (activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
        var ignore = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ignore = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        }
        // Opens the system dialog asking to exempt this package from battery optimization when it
        // is not exempt yet.
        if (!ignore) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:" + activity.packageName)
            startActivity(intent)
            // The flag is stored right after launching, whatever the user chooses, so the request
            // is shown at most once.
            SharedDataTool.setBoolean(this, "ignoring_battery", true)
        }
    }

    private fun initNavigation() {
        val fragmentManager = supportFragmentManager
        // Local lazy delegate captured by the listener: MineFragment is added on the first
        // selection of the mine tab.
        val mineFragment by lazy {
            val fragment = MineFragment()
            fragmentManager.beginTransaction()
                    .add(R.id.mainFrameLayout, fragment)
                    .commit()
            fragment
        }

        bottomNavigationView.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // Each branch records the tab index and shows its fragment; first access also adds
                // that fragment to the frame layout.
                R.id.navigation_calls -> {
                    position = 1
                    callsFragment.show()
                }
                R.id.navigation_contact -> {
                    position = 2
                    contactsFragment.show()
                }
                R.id.navigation_mine -> {
                    position = 3
                    mineFragment.show()
                }
            }
            // Returning true marks the tapped item as selected.
            true
        }
        // Setting the selected item runs the listener, so the calls tab is created and shown at
        // startup.
        bottomNavigationView.selectedItemId = R.id.navigation_calls
    }

    private fun initIntent() {
        DisplayUtils.getScreenPoint(this)
        ShortcutsManager.initShortcuts(this)
        initNewIntent(intent)
    }

    private fun initNewIntent(i: Intent?) {
        // type 1 opens the user's QR code screen and type 2 asks for the camera before opening the
        // scanner. A missing extra or any other value, including the default -1, does nothing.
        if (i != null && i.hasExtra("type")) {
            when (i.getIntExtra("type", -1)) {
                1 -> startActivity(this, MyQRCodeActivity::class.java)
                2 -> RxPermissions(this).request(Manifest.permission.CAMERA).subscribe { b ->
                    if (b) {
                        //需要跳转到拍照界面
                        QRCodeScanActivity.start(this@IndexActivity, true)
                    }
                }
            }
        }
    }

    /**
     * Handles only events whose target is "mainActivity"; ThreadMode.MAIN runs the handler on the
     * main thread, where the badge views are changed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "mainActivity" && behavior != null) {
            when (behavior) {
                "newFriendRequest" -> {
                    // Example: with linkReadable 3, a count of -1 gives 4, while a count of 5
                    // gives 5.
                    val newLinkReadable = if (messageEvent.newFriendCount == -1) linkReadable + 1 else messageEvent.newFriendCount
                    showLinkmanBadge(newLinkReadable)
                    contactsFragment.showDot(newLinkReadable)
                }
                "friendDotHide" -> showLinkmanBadge(0)
                "updateMessage" -> showMessageUnRead()
            }
        }
    }

    /**
     * The unread count arrives through a future listener, so the badge work is posted to the UI
     * thread. The launcher icon uses realTotal, and the calls badge uses rtcTotal (null becomes 0
     * later).
     */
    private fun showMessageUnRead() {
        MessageHelper.getUnReadCount().addListener(object : ListenableFuture.Listener<ReadCountModel>{
            override fun onSuccess(result: ReadCountModel?) {
                runOnUiThread {
                    val total = result?.finalTotal?:0
                    ShortcutBadger.applyCount(this@IndexActivity, result?.realTotal?:0)
                    showMessageBadgeView(total, result?.rtcTotal)
                }
            }

            override fun onFailure(e: ExecutionException?) {

            }
        })
    }

    override fun onStart() {
        super.onStart()
        EaseNotifier(this).cancelNotification()
        // When the floating video service is running but its window manager reports not running,
        // the video call task is brought to the front.
        if (ServiceUtil.isServiceRunning(this, FloatMultiVideoWindowService::class.java.name) && !FloatMultiVideoWindowManager.isRunning()) {
            setTopApp(this.applicationContext)
        }
    }

    /**
     * Scans up to 100 running tasks and moves the first one whose top activity is
     * MultiVideoActivity in this package to the front, then stops.
     */
    private fun setTopApp(context: Context) {
        val activityManager = context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?

        val runningTaskInfos = activityManager?.getRunningTasks(100)
        if (runningTaskInfos != null) {
            for (runningTaskInfo in runningTaskInfos) {
                Log.e("TAG", "topActivity: " + runningTaskInfo.topActivity.className)
                Log.e("TAG", "MultiVideoActivity: " + MultiVideoActivity::class.java.name)
                if (runningTaskInfo.topActivity.className == MultiVideoActivity::class.java.name && runningTaskInfo.topActivity.packageName == context.packageName) {
                    //runningTaskInfo.baseActivity  可以用这个对比
                    activityManager?.moveTaskToFront(runningTaskInfo.id, 0)
                    return
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A re-delivered intent goes through the same type handling as the launch intent.
        initNewIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup: pending handler callbacks, the socket listener, the EventBus registration and
        // OkGo requests tagged "DOWNLOAD_TAG" are released.
        handler?.removeCallbacksAndMessages(null)
        SocketHelper.removeListener()
        EventBus.getDefault().unregister(this)
        OkGo.getInstance().cancelTag("DOWNLOAD_TAG")
    }

    fun showMessageBadgeView(i: Int, rtcTotal: Int?) {
        // When BadgeUtils.isDelayed() is true, the update is queued on the navigation view 500 ms
        // later.
        if (BadgeUtils.isDelayed()) {
            bottomNavigationView.postDelayed({ showCallsBadgeView(rtcTotal) }, 500)
        } else {
            showCallsBadgeView(rtcTotal)
        }
    }

    fun showCallsBadgeView(i: Int?) {
        // A null count shows as 0; the first call creates callBadgeView.
        callBadgeView.setBadgeNumber(i ?: 0)
    }

    private fun initInterfaceRequest() {
        // Network setup: the client is initialised with the stored account, the key refresh job is
        // queued, the user is verified and the read flag is queried.
        MyApplication.getInstants().initGo(AppSharePre.getPersonalInfo())
        //启动密钥更新任务
        MyApplication.getInstants().jobManager.add(RefreshPreKeysJob(MyApplication.getContext()))
        AccountHelper.verifyUser(this)
        //获取未读黑点
        questReadFlag()
        //重新获取token
        CommonInterface.refreshToken {
            //建立长链接
            val personalInfo = AppSharePre.getPersonalInfo()
            // Reads personal info again inside the refresh callback, so the message socket opens
            // with the refreshed token.
            MyApplication.getInstants().initMessageWebSocket(personalInfo.token)
            RTCSocketHelper.initGlobalListener()
        }
        CryptoHelper.getCryGroups()
        RTCCallLogHelper.pullingMissedLog()
        //可读数量
        showMessageUnRead()


        // The "check_init" extra chooses a full refresh: room settings, friend list and group list
        // fetched with true. Without it, only the group list is fetched and
        // GenerateRecordUtils.init runs.
        val isFloat = intent.getBooleanExtra("check_init", false)
        val bundle=Bundle()
        bundle.putBoolean("check_init",isFloat)
        if(isFloat){
            FriendInterface.getRoomSettingList(object :BaseRequestCallback<List<RoomSettingRecords>>(){
                override fun onSuccess(t: List<RoomSettingRecords>) {
                    // An empty list is skipped, so stored room settings stay as they are.
                    if(t.isNotEmpty()){
                        RoomSettingHelper.saveAllRecords(t)
                    }
                }
            })

            //获取联系人缓存
            MessageHelper.getFriendList(true)
            //获取群组缓存
            MessageHelper.getGroupList(true)
        } else {
            MessageHelper.getGroupList()
            GenerateRecordUtils.init()
        }
        val isOfficial = intent.getBooleanExtra("first_register", false)
        // Receives the "first_register" extra, which is false when absent.
        GenerateRecordUtils.generateOfficial(isOfficial)
        // The privacy record is requested again when check_init is set or none is stored, and it
        // is saved under the current account id.
        if ((isFloat ||PrivacyDao.getRecord()==null)) {
            UserInterface.generatedPrivacy(object : BaseRequestCallback<PrivacyRecord>() {
                override fun onSuccess(t: PrivacyRecord) {
                    PrivacyDao.updateRecord(t, AppSharePre.getId())
                }
            })
        }
    }

    /**
     * 底部导航栏状态
     */
    fun bottomVisible(visible: Int) {
        // Takes a View visibility constant such as View.VISIBLE or View.GONE.
        bottomNavigationView.visibility = visible
    }

    private fun questReadFlag() {
        CommonInterface.getReadFlag(object : BaseRequestCallback<ReadFlagResponse>() {
            override fun onSuccess(t: ReadFlagResponse) {
                // When isNewFlag is true, the count (null becomes 0) is shown and also posted as
                // newFriendRequest, so onMessageEvent updates the contacts fragment dot as well;
                // false or null hides the badge.
                if (t.isNewFlag == true) {//有可读数据时显示角标
                    val count = t.count ?: 0
                    showLinkmanBadge(count)
                    EventBus.getDefault().post(MessageEvent("mainActivity", "newFriendRequest", count))
                } else {
                    showLinkmanBadge(0)
                }
            }
        })
    }

    private fun showLinkmanBadge(num: Int) {
        // Positive numbers show the badge text, zero or negative hides it, and linkReadable is
        // updated in both cases.
        if (num > 0) {
            showBadgeView(num)
        } else {
            hideBadgeView()
        }
        linkReadable = num
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun getToken(tokenEvent: MyApplication.TokenEvent) {
        // The sticky event is removed so it is not delivered again, then the token is sent to the
        // server.
        EventBus.getDefault().removeStickyEvent(tokenEvent)
        CommonInterface.saveDeviceToken(tokenEvent.token, null)
    }

    private fun showBadgeView(num: Int) {
        badgeView = getBadgeView()
        // If the badge could not be built, badgeView is null and nothing is shown.
        badgeView?.setBadgeText(num.toString())
    }

    private fun getBadgeView(): Badge? {
        // Builds the badge once, bound to the second navigation item. An exception is printed and
        // null is returned, so the next call tries again.
        if (badgeView == null) {
            try {
                val bottomChild = bottomNavigationView.getChildAt(0) as BottomNavigationMenuView
                val messageView = bottomChild.getChildAt(1)
                badgeView = QBadgeView(this)
                        .bindTarget(messageView)
                        .setShowShadow(false)
                        .setExactMode(false)
                        .setBadgeBackgroundColor(ContextCompat.getColor(this, R.color.redDot))
                        .setGravityOffset(BadgeUtils.getSpaceWidth().toFloat() + 35f, 0f, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return badgeView
    }

    private fun hideBadgeView() {
        // Passes true to hide; nothing happens when the badge could not be built.
        getBadgeView()?.hide(true)
    }

    @SuppressLint("CheckResult")
    private fun getNeedUpLoadContact() {
        // Only runs when both contact permissions are granted. The device contacts are queried on
        // a new thread and compared against stored versions by CheckUtils. The result is passed to
        // add_All, whose callback logs the list size.
        RxPermissions(this).request(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS).subscribe { b ->
            if (b) {
                var contactThread = ContactThread(object : QueryAllCallBack {
                    override fun getQueryAllData(list: MutableList<ContactPersonVersionModel>?) {
                        var list = CheckUtils.CompareDatabaseContactPersonDataVersion(list)
                        ContactDaoHelper.getInstance().add_All(list, object : QueryCanUpCallBack {
                            override fun getData(list: MutableList<ContactPersonVersionModel>) {
                                Log.d("phoneNum", "联系人 运算完毕" + list.size)
                            }
                        })
                    }
                }
                )
                // A plain thread is started on each grant, and its lifetime is not tied to this
                // activity.
                val t1 = Thread(contactThread)
                t1.start()
            }
        }
    }
}
