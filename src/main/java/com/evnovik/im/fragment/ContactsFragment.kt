/*
 * Shows the contacts screen: a toolbar with search, add, crypto and scan actions, and an indexable
 * list made of a header row of shortcut entries followed by the friend list. onViewCreated sets up
 * the toolbar and list, then loads data inside doAsync. The local friends are posted first, and
 * the network list replaces them once it has been saved. Every list assigned to viewModel is
 * pushed into the adapter by its observer. A separate read-flag request drives the header's red
 * dot, and MessageEvents aimed at "mainActivity" trigger a reload or a recount. Row taps open a
 * chat, and long presses offer camera, audio and video actions behind permission checks.
 */
package com.evnovik.im.fragment

import android.Manifest
import android.animation.AnimatorInflater
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.utils.HttpUtils
import com.gyf.immersionbar.ImmersionBar
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.R
import com.evnovik.im.activity.AddNewFriendActivity
import com.evnovik.im.activity.ChatActivity
import com.evnovik.im.activity.ChooseLinkmanActivity
import com.evnovik.im.activity.CryptoFriendListActivity
import com.evnovik.im.activity.CryptoGroupListActivity
import com.evnovik.im.activity.GroupListActivity
import com.evnovik.im.activity.IndexActivity
import com.evnovik.im.activity.InviteFriendActivity
import com.evnovik.im.activity.MediaRecorderActivity
import com.evnovik.im.activity.QRCodeScanActivity
import com.evnovik.im.activity.ReCommendFriendActivity
import com.evnovik.im.activity.SearchActivity
import com.evnovik.im.activity.SystemNoticeHistoryActivity
import com.evnovik.im.activity.VerifyListActivity
import com.evnovik.im.activity.VoipActivity
import com.evnovik.im.adapter.ContactsAdapter
import com.evnovik.im.adapter.ContactsHeaderAdapter
import com.evnovik.im.base.BaseLateInitFragment
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.listener.OnDoubleClickListener
import com.evnovik.im.common.listener.OnItemChildClickListener
import com.evnovik.im.common.utils.CommonHelper
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.common.utils.PixelUtil
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ThreadUtil
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ContactsHeaderModel
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.response.ReadFlagResponse
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.CommonInterface
import com.evnovik.im.viewmodel.DataViewModel
import kotlinx.android.synthetic.main.fragment_contacts.*
import org.greenrobot.eventbus.EventBus

/**
 * Description  : 联系人列表
 */
class ContactsFragment : BaseLateInitFragment() {

    /**
     * Built lazily, first used in initView. The single header model starts with its flag true only
     * when the host's linkReadable is 0, and with a count of 0. The cast to IndexActivity throws
     * if the fragment sits in any other activity. Child clicks on header entries are forwarded to
     * onItemClick.
     */
    private val contactsHeaderAdapter: ContactsHeaderAdapter by lazy {
        ContactsHeaderAdapter(
            "↑", null,
            arrayListOf(ContactsHeaderModel((activity as IndexActivity).linkReadable == 0, 0))
        ).apply {
            setOnItemChildClickListener(object : OnItemChildClickListener {
                override fun onItemClick(v: View, position: Int) {
                    this@ContactsFragment.onItemClick(v)
                }
            })

        }
    }

    /**
     * Bound to the host activity on first access, which happens from showItemDialog; activity!!
     * throws if the fragment is detached at that moment.
     */
    private val rxPermissions: RxPermissions by lazy {
        RxPermissions(
            activity!!
        )
    }

    /**
     * The observer is registered with the activity as lifecycle owner only on first access. If
     * activity is null then, no observer is attached and later values never reach the adapter.
     */
    private val viewModel: DataViewModel<List<FriendInfo>> by lazy {
        DataViewModel<List<FriendInfo>>().also { viewModel ->
            activity?.run {
                viewModel.observe(this, Observer {
                    adapter.setDatas(it)
                })
            }
        }
    }

    /**
     * A tap on a row opens the chat. A long press opens the action dialog and returns true so the
     * long press counts as consumed.
     */
    private val adapter: ContactsAdapter by lazy {
        ContactsAdapter().apply {
            setOnItemContentClickListener { _, _, _, originObj ->
                startChatActivity(originObj)
            }

            setOnItemContentLongClickListener { _, _, _, originObj ->
                showItemDialog(originObj)
                true
            }

        }
    }

    /**
     * Snapshot of the theme color, compared in onFragmentResume to detect a theme change made
     * while the fragment was away.
     */
    private var themeColor = Theme.getThemeColor()//更换主题色


    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColorInt(Color.WHITE)
            .navigationBarColorInt(Color.WHITE)
            .fitsSystemWindows(PixelUtil.isFitSystem(activity))
            .init()
    }

    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_contacts, container, false)
    }


    /**
     * initView attaches both adapters to indexLayout before loadData and questReadFlag can deliver
     * results into them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initToolbar()
        initView()
        loadData()
        questReadFlag()
    }

    /**
     * The adapter redraws only when the stored color differs from the current theme. The overlay
     * color set in initView is not refreshed here.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        //更换主题色
        if (themeColor != Theme.getThemeColor()) {
            themeColor = Theme.getThemeColor()
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Only events targeted at "mainActivity" are handled. "agreeWithYou" refetches the friend list
     * from the network, "newFriendRequest" refreshes the header dot, and every other behavior is
     * ignored.
     */
    override fun onMessageEvent(event: MessageEvent) {
        super.onMessageEvent(event)
        if (event.target == "mainActivity") {
            if (event.behavior == "agreeWithYou") {
                loadDataFromNet()
            }else if (event.behavior == "newFriendRequest") {
                questReadFlag()
            }
        }
    }

    /**
     * 初始化toolbar
     */
    private fun initToolbar() {
        ImmersionBar.setTitleBar(this, toolbar)
        toolbar.inflateMenu(R.menu.menu_add_search)
        tvTitle.setBoldText(true)
        toolbar.stateListAnimator = AnimatorInflater.loadStateListAnimator( //状态列表动画
            context,
            R.animator.appbar_elevation_dp2
        )
        // A double tap on the toolbar smoothly scrolls the list back to its first position.
        val listener = OnDoubleClickListener().apply {
            onDoubleClickListener(object : OnDoubleClickListener.DoubleClickCallback {
                override fun onDoubleClick() {
                    indexLayout.smoothScrollToPosition(0)
                }
            })
        }
        toolbar.setOnTouchListener(listener)
        // The listener returns false for every item, including the ones it handles. Items with
        // other ids do nothing.
        toolbar.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.menu_item_search -> {
                    activity?.let {
                        SearchActivity.start(it)
                    }
                }
                R.id.action_menu_main_contact -> {
                    // activity!! and context!! in these branches throw if the fragment is detached
                    // when the menu item is clicked.
                    AddNewFriendActivity.start(activity!!)
                }
                R.id.action_menu_main_group -> {
                    activity?.let {
                        ChooseLinkmanActivity.start(it)
                    }
                }
                R.id.action_menu_main_crypto -> {
                    CryptoFriendListActivity.start(context!!)
                }
                R.id.action_menu_main_crypto_group -> {
                    CryptoGroupListActivity.start(context!!)
                }
                R.id.action_menu_main_scan -> {
                    activity?.let {
                        // A fresh RxPermissions is used for the scan. If the camera is denied,
                        // nothing happens; if granted, the scanner starts from this fragment with
                        // true as its flag.
                        RxPermissions(it).request(Manifest.permission.CAMERA)
                                .subscribe { granted ->
                                    if (granted) {
                                        QRCodeScanActivity.start(this, true)
                                    }
                                }

                    }
                }
            }
            return@setOnMenuItemClickListener false
        }
    }

    /**
     * 初始化视图
     */
    private fun initView() {
        // MODE_NONE and showAllLetter(false) keep the list in its given order without a full
        // letter bar. The header adapter is added before the main adapter is set.
        indexLayout.apply {
            layoutManager = LinearLayoutManager(context)
            setCompareMode(IndexableLayout.MODE_NONE)
            showAllLetter(false)
            addHeaderAdapter(contactsHeaderAdapter)
            setOverlayStyle_MaterialDesign(Theme.getThemeColor())
            setAdapter(this@ContactsFragment.adapter)
        }
    }

    /**
     * 加载好友数据
     */
    private fun loadData() {
        // Local data is loaded first, so the cached list appears before the network result
        // replaces it.
        doAsync {
            loadFriends()
            loadDataFromNet()
        }
    }

    /**
     * 从网络获取好友
     */
    private fun loadDataFromNet() {
        // If getFriendListSynchronize returns null, nothing is posted and the local list stays.
        // Otherwise the response is saved on a sub thread, and the saved result is assigned on the
        // UI thread.
        ChatInterface.getFriendListSynchronize()?.let { response ->
            ThreadUtil.executeSubThread {
                val result = DataHelper.saveFriendsFromNet(response)
                HttpUtils.runOnUiThread {
                    viewModel.value = result
                }
            }
        }
    }


    /**
     * 加载本地的好友列表数据
     */
    private fun loadFriends() {
        // The DAO read runs on the caller's thread, which inside loadData is the doAsync block.
        // Only the value assignment is moved to the UI thread.
        val result = DataHelper.getFriendsFromDao()
        HttpUtils.runOnUiThread {
            viewModel.value = result
        }
    }

    /**
     * 点击好友栏目
     * @param view View
     */
    @SingleClick
    internal fun onItemClick(view: View) {
        // The header ids come from com.rendara.bluebean.R, and any other view id is ignored. The
        // pending entry first posts a "friendDotHide" event targeted at "mainActivity", then opens
        // the verify list.
        when (view.id) {
            com.rendara.bluebean.R.id.llAddContacts -> { //待处理的好友
                EventBus.getDefault().post(
                    MessageEvent(
                        "mainActivity",
                        "friendDotHide", null
                    )
                )
                startActivity(VerifyListActivity::class.java)
            }
            com.rendara.bluebean.R.id.llGroupChat -> { //群聊
                startActivity(GroupListActivity::class.java)
            }
            com.rendara.bluebean.R.id.llInviteFriends -> { //邀请好友
                startActivity(InviteFriendActivity::class.java)
            }
            com.rendara.bluebean.R.id.llRecommendFriend -> { //推荐好友
                startActivity(ReCommendFriendActivity::class.java)
            }
        }
    }

    /**
     * 请求好友状态
     */
    private fun questReadFlag() {
        // Only onSuccess is overridden, so a failed request leaves the dot unchanged. count!! is
        // evaluated only when isNewFlag is not true, and it throws if count is null there. For
        // example, isNewFlag false with count 3 gives toggleDot(true, 3), while isNewFlag true
        // with count 0 gives toggleDot(true, 0).
        CommonInterface.getReadFlag(object : BaseRequestCallback<ReadFlagResponse>() {
            override fun onSuccess(response: ReadFlagResponse) {
                //刷新头部的小红点
                if (response.isNewFlag == true || response.count!! > 0) {
                    contactsHeaderAdapter.toggleDot(true, response.count!!)
                } else {
                    contactsHeaderAdapter.toggleDot(false, 0)
                }
            }
        })
    }

    /**
     * 显示项的对话框
     */
    @SingleClick
    private fun showItemDialog(originObj: FriendInfo) {
        // The room "100011" gets no dialog at all. The room "100008" gets only the camera entry,
        // so which can only be 0 for it.
        if (originObj.roomId == "100011") { //系统通知不需要操作
            return
        }
        val items = if (originObj.roomId == "100008") {
            arrayOf(getString(R.string.Camera))
        } else {
            arrayOf(
                getString(R.string.Camera),
                getString(R.string.audio_call),
                getString(R.string.video_call)
            )
        }
        context?.let {
            // The dialog's which index matches the items array: 0 is camera, 1 is audio call and 2
            // is video call.
            DialogHelper.showItemsChooseDialog(it, items, DialogInterface.OnClickListener { _, which ->
                when (which) {
                    0 -> {
                        // RxPermissions emits true only when all three permissions are granted. A
                        // denial does nothing, and a grant opens the recorder with the friend's
                        // roomId and friend_id.
                        rxPermissions.request(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.RECORD_AUDIO
                        )
                            .subscribe { granted ->
                                if (granted) {
                                    context?.let { it ->
                                        MediaRecorderActivity.start(
                                            it,
                                            originObj.roomId,
                                            originObj.friend_id
                                        )
                                    };
                                }
                            }
                    }
                    // Both call options share one path, and which alone decides the mode passed to
                    // getRtcModelParam: 1 gives "audio" and 2 gives "video".
                    1, 2 -> {
                        val callPermissionsObservable =
                            rxPermissions.request(*Constants.MANDATORY_PERMISSIONS)
                        // When permissions are granted but there is no network, a non-cancelable
                        // notice is shown and the call is skipped. When permissions are denied, a
                        // toast is shown instead.
                        callPermissionsObservable?.subscribe { granted ->
                            if (granted) {
                                //判断有无网络
                                if (!NetworkUtil.checkNet(activity!!)) {
                                    DialogHelper.showSimpleDialog(
                                        activity!!,
                                        getString(R.string.network_not_available_now_check_network),
                                        DialogInterface.OnClickListener { dialog, _ ->
                                            dialog.dismiss()
                                        },
                                        false
                                    )
                                        .show()
                                    return@subscribe
                                }
                                context?.let {  mContext ->
                                    VoipActivity.start(
                                        mContext,
                                        ChatHelper.getRtcModelParam(
                                            if (which == 1) "audio" else "video",
                                            originObj
                                        )
                                    )
                                }
                            } else {
                                ToastUtils.getInstance()
                                    .shortToast(getString(R.string.please_agree_camera_permissions))
                            }
                        }
                    }
                }
            }).show()
        }
    }

    /**
     * 跳转聊天界面
     * @param originObj FriendInfo
     */
    @SingleClick
    private fun startChatActivity(originObj: FriendInfo) {
        // Only the system room opens the notice history. Every other friend goes through
        // cryptoSettingCallback, whose success callback clears encrypted before opening
        // ChatActivity and whose failure callback shows the initiation failure toast.
        if (originObj.roomId == "100011") {
            activity?.let {
                startActivity(Intent(it, SystemNoticeHistoryActivity::class.java))
            }
        } else {
            context?.let {
                CommonHelper.cryptoSettingCallback(it, originObj, {
                    originObj.encrypted = false
                    ChatActivity.start(context, originObj)
                }, {
                    toast(getString(R.string.initiation_failure))
                })
            }
        }
    }

    /**
     * 千人群
     */
    private fun startThousand(isVip: Boolean) {

        // VIP users go straight to ChooseLinkmanActivity with true as its flag. Others get the
        // thousands tip dialog, whose button cancels it.
        if (isVip) {
            activity?.let {
                ChooseLinkmanActivity.start(it, true)
            }
        } else {
            activity?.let {
                DialogHelper.showSimpleDialog(
                    it,
                    getString(R.string.thousands_tips),
                    DialogInterface.OnClickListener { dialog, _ ->
                        dialog.cancel()
                    }, false
                )
            }
        }
    }
}
