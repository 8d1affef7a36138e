package com.rendara.bluebean

import adapter.GroupChatAdapter
import adapter.SheetMemberAdapter

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import application.MyApplication

import base.BaseToolbarActivity

import com.alibaba.fastjson.JSON
import com.lzy.okgo.OkGo
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.tbruyelle.rxpermissions2.RxPermissions
import com.vanniktech.emoji.EmojiEditText
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.uiThread
import com.rendara.aillo.common.listener.ListenableFuture
import com.rendara.aillo.common.listener.OnItemLongClickListener
import com.rendara.aillo.common.matisse.Item
import com.rendara.aillo.common.matisse.Matisse
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.DataUtils
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.FileUtils
import com.rendara.aillo.common.utils.GsonHelper
import com.rendara.aillo.common.utils.KeyboardUtil
import com.rendara.aillo.common.utils.PictureHelper
import com.rendara.aillo.common.utils.SoftInputHelper
import com.rendara.aillo.common.utils.SoundPlayUtils
import com.rendara.aillo.common.utils.StringUtils
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.utils.ViewUtil
import com.rendara.aillo.common.utils.Weibo
import com.rendara.aillo.common.widget.AudioRecorderButton
import com.rendara.aillo.common.widget.FileThumbnailView
import com.rendara.aillo.common.widget.ThumbnailView
import com.rendara.aillo.common.widget.WrapContentLinearLayoutManager
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.Conversation
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.database.User
import com.rendara.aillo.core.database.dao.ConversationDao
import com.rendara.aillo.core.database.dao.GroupDao
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.database.dao.RequestHelper
import com.rendara.aillo.core.database.dao.RoomSettingHelper
import com.rendara.aillo.core.database.dao.WaitingMessageDao
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.Common
import com.rendara.aillo.core.model.CommonRequest
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.MessageType
import com.rendara.aillo.core.model.SystemPushStatus
import com.rendara.aillo.core.model.UserInfo

import helper.ChatHelper
import helper.ChatInterface
import helper.GroupMemberDao
import helper.MessageHelper
import helper.Router
import helper.SendUtils
import helper.SocketHelper
import helper.ToggleHelper

import java.io.File
import java.io.Serializable
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.ExecutionException
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_group_chat2.*

import kxt.copy

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

import utils.KeyCodeDeleteHelper
import utils.QrCode

class GroupChatActivity : BaseToolbarActivity(), OnRefreshListener, OnLoadMoreListener {

    private val TAG = "GroupChatActivity"
    private val chatAdapter: GroupChatAdapter by lazy {
        GroupChatAdapter(this)
    }

    companion object {

        /**
         * Intent key for a boolean that skips the first offline pull.
         */
        private const val PULL_OFFLINE_MESSAGE = "pull_offline_message"
        var ROOM_ID: String? = null
        const val NORMAL_TYPE = -1
        const val SEARCH_TYPE = 1
        const val USER_IDS_KEY = "user_ids"
        const val GROUP_CREATE_KEY = "group_create"
        private const val REQUEST_CODE_CHOOSE = 23
        private const val PICK_DOCUMENT = 103

        fun initIntent(context: Context, groupInfo: GroupInfo): Intent {
            return Intent(context, GroupChatActivity::class.java)
                .putExtra("groupInfoList", groupInfo as Serializable)
        }

        fun start(context: Context?, groupInfo: GroupInfo) {
            context?.startActivity(
                Intent(
                    context,
                    GroupChatActivity::class.java
                ).putExtra("groupInfoList", groupInfo as Serializable)
            )
        }


        fun start(context: Context?, groupInfo: GroupInfo, boo: Boolean, userIds: ArrayList<String>) {
            context?.startActivity(
                Intent(
                    context,
                    GroupChatActivity::class.java
                ).putExtra("groupInfoList", groupInfo as Serializable)
                    .putExtra(GROUP_CREATE_KEY, boo)
                    .putExtra(USER_IDS_KEY, userIds as Serializable)
            )
        }

        fun start(context: Context, chatMessage: ChatMessage, query: String, groupInfo: GroupInfo?) {
            // Any chat screen already open is closed before showing the search result.
            MyApplication.closeChatActivity()
            val intent = Intent(context, GroupChatActivity::class.java)
            intent.putExtra("type", SEARCH_TYPE)
            intent.putExtra("message", chatMessage as Serializable)
            intent.putExtra("groupInfoList", groupInfo as Serializable?)
            context.startActivity(intent)
        }

        fun isSpecialChar(str: String): Boolean {
            return Pattern.compile("@").matcher(str)
                .find() //   判断字符串中是否含有给定的字符"@"
        }
    }

    private var groupInfo: GroupInfo? = null
    private var userInfo: UserInfo? = null
    private var sendUtils: SendUtils? = null
    private var myMember: GroupMember? = null
    /**
     * The row is cached once found. A null result is not cached, so each call queries again until
     * the row exists.
     */
    private fun getMyMember(): GroupMember? {
        if (myMember == null) {
            myMember =
                DataSupport.where("userId=? and roomid=?", userInfo?.id, groupInfo?.roomId)
                    .findFirst(GroupMember::class.java)
        }
        return myMember
    }

    /**
     * First access also attaches this adapter to memberRecyclerView, so it must not be touched
     * before the layout is set.
     */
    private val sheetMemberAdapter by lazy {
        SheetMemberAdapter(this).apply {
            memberRecyclerView.setHasFixedSize(true)
            memberRecyclerView.layoutManager = LinearLayoutManager(this@GroupChatActivity)
            memberRecyclerView.adapter = this
        }
    }

    private var type = NORMAL_TYPE
    private var isSoftOpen = false // 是否自动启动软键盘
    private var isShowOpen = false
    var historyMessage: ChatMessage? = null

    val point: Point by lazy {
        Point()
    }

    /**
     * Every press records its raw screen position in point, which stays readable from outside, and
     * clears any text selection in the list.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            point.x = ev.rawX.toInt()
            point.y = ev.rawY.toInt() // 获取触摸事件触摸位置的原始X坐标
            chatAdapter.clearSelectAll()
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun isNormal() = true
    private var isPullOfflineMessage = false

    val roomId: String
        get() {
            return groupInfo?.roomId ?: ""
        }

    override fun onStart() {
        super.onStart()
        chatAdapter.registerSensor()
        if (type == NORMAL_TYPE) {
            getGroupOfflineMessage()
        }
    }

    /**
     * 创建拉取离线消息的请求并发送获取群聊离线消息
     */
    private fun getGroupOfflineMessage() {
        // When the launch intent carries the pull flag, the first onStart skips the request and
        // clears the flag. Every later onStart, such as returning from another screen, pulls
        // again.
        if (isPullOfflineMessage) {
            isPullOfflineMessage = false
            return
        }
        doAsync {
            val cmd = Common.All_OFF_LINE_MSG.value
            val messageId = RequestHelper.generateRequest().requestId
            val priority = CommonRequest.Priority(arrayListOf(this@GroupChatActivity.groupInfo?.roomId),
                MessageHelper.getIdentityKey())
            val str = GsonHelper.toJson(CommonRequest(cmd, messageId, priority))
            val manager = SocketHelper.getDefault()
            if (manager != null && manager.isConnect) {
                SocketHelper.getDefault()?.send(str)
            } else {
                // While the socket is down, at most one all-offline request is queued. It is
                // stored for sending after SocketHelper.reconnect succeeds.
                if (!WaitingMessageDao.offlineMsgAllExist()) {
                    WaitingMessageDao.saveMessageFromJsonFlag(str, "1002")
                }
                SocketHelper.reconnect()
            }
        }
    }

    /*******************************************加密群逻辑**********************************************/
    private var icCryptoDrawable: Drawable? = null
    private var bellDrawable: Drawable? = null

    private fun setCryptoTitleContent() {
        // 设置加密消息防止截屏
        if (groupInfo?.isEncrypt == 1) {
            // Blocks screenshots and screen recording of this window for encrypted groups. The
            // shown code never clears the flag.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)//不能截屏

            icCryptoDrawable = getDrawable(R.drawable.ic_encryption_13dp)
            // setCompoundDrawables draws nothing for a drawable without bounds, so its intrinsic
            // size is set first.
            icCryptoDrawable?.bounds =
                Rect(0, 0, icCryptoDrawable!!.minimumWidth, icCryptoDrawable!!.minimumHeight)

            //加密群生成一条系统消息
            createSystemMessage()

        } else {
            icCryptoDrawable = null
        }
        setTitleDrawable()
    }

    private fun setTitleDrawable() {
        // The lock sits left and the bell right. Both setters go through here, so updating one
        // keeps the other.
        titleContent?.setCompoundDrawables(icCryptoDrawable, null, bellDrawable, null)
    }

    /**
     * initIntent must come first. Every later step reads groupInfo, userInfo, sendUtils or
     * messageIds, which it sets.
     */
    override fun initView() {
        initIntent()
        title = ""
        initDrawerLayout()
        // 加密群处理
        setCryptoTitleContent()
        setContentInsetStartWithNavigation()

        //群聊消息免打扰
        setTitleContent()
        setRightDrawable()
        initTitleContentListener()

        loadAvatar()
        initInputItem()

        //设置角标
        showBadgeView(true)

        actionBack?.setOnClickListener {
            actionBackUp()
        }


        initMultiView()
        linearLayoutManager = WrapContentLinearLayoutManager(this)
        linearLayoutManager?.orientation = RecyclerView.VERTICAL
        // With reverseLayout, position 0 is the newest message and sits at the bottom. Adapter
        // data is therefore ordered newest first, and scrollToPosition(0) shows the latest
        // message.
        linearLayoutManager?.reverseLayout = true
        linearLayoutManager?.stackFromEnd = true
        chatRecyclerView.layoutManager = linearLayoutManager

        chatAdapter.setOnChildClickListener(object : GroupChatAdapter.OnChildClickListener {
            override fun onRootViewClick(message: ChatMessage) {
                if (chatAdapter.isOpenMultiSelect()) {
                    chatAdapter.putMultiData(message)
                }
                hideSoftKeyBoard()
            }
        })

        chatRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                chatAdapter.clearSelectAll()
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (flUnreadMessages.visibility == View.VISIBLE) {
                        val index = chatAdapter.data.indexOf(lastVisiMessage)
                        if (index != -1) {
                            val lastVisiPos =
                                linearLayoutManager?.findLastVisibleItemPosition() ?: 0
                            if (index <= lastVisiPos) {
                                flUnreadMessages.visibility = View.GONE
                            }
                        }
                    }
                } else { //非空闲状态 收起软键盘
                    if (SoftInputHelper.isSHowKeyboard(this@GroupChatActivity, chatInput)) {
                        SoftInputHelper.closeSoftKeyboard(this@GroupChatActivity)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                /*
                 历史界面不用下拉加载更多,列表不用滚动到底部刷新数据
                 */
                if (type != NORMAL_TYPE) return
                val childCount = linearLayoutManager?.itemCount ?: 0
                val findLastVisibleItemPosition = linearLayoutManager?.findLastVisibleItemPosition() ?: 0
                // dy < 0 scrolls toward older rows in the reversed layout. Once the last visible
                // position passes half the item count, the next 20 are fetched early. loading is
                // cleared here and the shown code never sets it back to true, so this prefetch
                // runs at most once per screen.
                if (dy < 0 && findLastVisibleItemPosition > (childCount / 2) && loading) {
                    loading = false
                    getHistoryFromDatabase(false)
                }

                lastVisibleItemPosition = linearLayoutManager!!.findLastVisibleItemPosition()
                //滚动时选择性刷新最后可见项
                if (!isUpdateLastVisibleItemPosition && dy < 0) {
                    chatAdapter.notifyItemChanged(lastVisibleItemPosition)
                    chatAdapter.notifyItemRangeChanged(
                        lastVisibleItemPosition,
                        lastVisibleItemPosition - 0
                    )
                    isUpdateLastVisibleItemPosition = true
                }
            }
        })
        // With no item animator, the many notifyItemChanged calls (download progress, send state)
        // redraw rows without a crossfade.
        chatRecyclerView.itemAnimator = null

        //查找未读消息并添加未读分隔标记
        val message =
            DataSupport.where("sender != ? and unReadMessage = 1 and roomId=? and isDelete = 0", AppSharePre.getId(), roomId)
                .findFirst(ChatMessage::class.java)
        if (message != null) {
            val unreadHeaderDecoration = GroupChatAdapter.LastSeenHeader(chatAdapter, message.messageId)
            chatRecyclerView.addItemDecoration(unreadHeaderDecoration)
        }
        chatRecyclerView.adapter = chatAdapter

        getMemberListFromDatabase()
        chatAdapter.setOnItemLongClickListener(object : OnItemLongClickListener {
            override fun onItemLongClick(view: View, i: Int) {
                if (!chatAdapter.isOpenMultiSelect()) {
                    chatAdapter.getItem(i)
                    showChatMessageDialog(i)
                }
            }
        })

        // Type 2 is the only mode that pages forward to newer messages. Every other mode disables
        // load-more.
        if (type != 2) {
            chat_srl_refresh.setEnableLoadMore(false)
        } else {
            chat_srl_refresh.setEnableLoadMore(true)
            chat_srl_refresh.setOnLoadMoreListener(this)
        }
        chat_srl_refresh.setRefreshHeader(ClassicsHeader(this))
        chat_srl_refresh.setOnRefreshListener(this)
        loadData()
        clearUnreadMessage()
        getGroupInfo()
    }

    private fun initTitleContentListener() {
        llTitleContent?.setOnClickListener {
            if (!isAbandoned()) {
                startActivityForResult(
                    Intent(
                        this@GroupChatActivity,
                        GroupSettingActivity::class.java
                    ).putExtra("groupInfoList", groupInfo), 1
                )
            }
        }
    }

    /**
     * 自己退出或者群解散
     */
    private fun isAbandoned(): Boolean = if (getMyMember() != null && getMyMember()?.delFlag == "true") true else
        this.groupInfo != null && groupInfo!!.status == 1 || this.isGroupBand

    /**
     * Normal mode pages from the database, search mode loads the search result, and type 2 loads
     * around a history message.
     */
    private fun loadData() {
        when (type) {
            NORMAL_TYPE -> {
                initList()
            }
            SEARCH_TYPE -> {
                getMemberList()
                loadSearchHistory()
            }
            2 -> {
                loadHistory()
            }
        }
    }

    /**
     * 加载搜索的历史消息
     */
    private fun loadSearchHistory() {
        doAsync {
            val histories =
                MessageHelper.searchMessage(roomId) as? ArrayList<ChatMessage>
            if (histories != null && histories.size > 0) {
                uiThread {
                    chatAdapter.toTopAll(histories)
                    chatAdapter.putMultiWhenNewsCome(null)
                    chatAdapter.addAll(histories)
                    scrollPositionPost()
                }
            }
        }
    }

    /**
     * 从数据库加载历史消息
     */
    private fun loadHistory() {
        doAsync {
            val histories =
                MessageHelper.historyMessage(roomId, minTimestamp)
            if (histories.size > 0) {
                uiThread {
                    chatAdapter.toTopAll(histories as ArrayList<ChatMessage>)
                    chatAdapter.addAll(histories as ArrayList<ChatMessage>)
                    setMessageIds(histories)
                    if (SoftInputHelper.isSHowKeyboard(this@GroupChatActivity, chatInput)) {
                        SoftInputHelper.closeSoftKeyboard(this@GroupChatActivity)
                        // Waits 100 ms so the scroll lands after the layout change from the
                        // closing keyboard.
                        handler.postDelayed({
                            scrollPositionPost()
                        }, 100)
                    } else {
                        scrollPositionPost()
                    }
                    chatAdapter.notifyDataSetChanged()
                    chatAdapter.putMultiWhenNewsCome(historyMessage)
                    if (chatAdapter.dataCount() > 0) {
                        // historyMessage must be set before a type 2 load reaches here, or the !!
                        // throws.
                        findVisibleInit(chatAdapter.findIndex(historyMessage!!))
                    }
                }
            }
        }
    }


    internal fun loadHistoryMore() {
        doAsync {
            val histories =
                MessageHelper.historyMessageMore(roomId, minTimestamp)
            if (histories.size > 0) {
                uiThread {
                    chatAdapter.toTopAll(histories as ArrayList<ChatMessage>)
                    chatAdapter.addAll(histories as ArrayList<ChatMessage>)
                    setMessageIds(histories)
                    if (SoftInputHelper.isSHowKeyboard(this@GroupChatActivity, chatInput)) {
                        SoftInputHelper.closeSoftKeyboard(this@GroupChatActivity)
                        handler.postDelayed({
                            scrollPositionPost()
                        }, 100)
                    } else {
                        scrollPositionPost()
                    }
                    chatAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    private var loadMoreIndex = 0
    private var isRequestLoadMore = false
    private var minTimestamp: Long = 0
    var maxTimestamp: Long = 0
    private var messageIds: MutableSet<String>? = null

    // 添加messageid去除重复消息
    internal fun setMessageIds(histories: List<ChatMessage>?) {
        histories?.let {
            for (history in it) {
                if (!messageIds!!.contains(history.messageId)) {
                    messageIds!!.add(history.messageId)
                }
            }
        }
    }

    private fun loadAvatar() {
        val avatarUrl = groupInfo?.avatar
        PictureHelper.loadImageGroupAvatar(
            avatarUrl,
            Objects.requireNonNull<ImageView>(chatAvatar)
        )
    }

    private var rxPermissions: RxPermissions? = null
    /*************************************侧滑菜单***************************************************/
    private fun initDrawerLayout() {
        titleContent2?.text = getString(R.string.group_member)
        titleContent2?.alpha = 0f
        val searchIcon = searchIcon!!
        searchIcon.alpha = 0f
        setSearchIconVisibility(false)
        val rightImage = rightImage
        if (rightImage != null) {
            drawerLayout.setScrimColor(Color.TRANSPARENT)
            drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    // The title fades out as the drawer opens. At slideOffset 0.5 both title sets
                    // are at 0.5 alpha, and a 300 px drawer shifts the content 150 px left.
                    val v = 1 - slideOffset
                    chatAvatar?.alpha = v
                    titleContent?.alpha = v

                    titleContent2?.alpha = slideOffset
                    if (slideOffset > 0) {
                        setSearchIconVisibility(true)
                    } else if (slideOffset == 0f) {
                        setSearchIconVisibility(false)
                    }
                    if (v == 0f) {
                        llTitleContent?.isEnabled = false
                        rightImage.visibility = View.GONE
                    } else {
                        llTitleContent?.isEnabled = true
                        initTitleContentListener()
                        rightImage.visibility = View.VISIBLE
                    }
                    rightImage.alpha = v
                    searchIcon.alpha = slideOffset
                    rootView.translationX = -(drawerView.width * slideOffset)
                }

                override fun onDrawerClosed(drawerView: View) {}
                override fun onDrawerStateChanged(newState: Int) {}
                override fun onDrawerOpened(drawerView: View) {
                    hideSoftKeyBoard()
                }
            })
            rightImage.setOnClickListener {
                // A faded view still takes clicks, so a fully transparent button is ignored.
                if (rightImage.alpha == 0f) return@setOnClickListener
                hideSoftKeyBoard()
                if (isAbandoned()) return@setOnClickListener
                drawerLayout.openDrawer(GravityCompat.END)
            }
            searchIcon.setOnClickListener {
                // Search is usable only with the drawer fully open, when the icon is fully opaque.
                if (searchIcon.alpha == 1f) {
                    GroupSheetMemberActivity.start(this)
                }
            }
        }
    }

    /**
     * Back from the toolbar first collapses an attached panel, then hides the keyboard, and only
     * then leaves.
     */
    private fun actionBackUp() {
        if (rootLinearLayout?.currentInput != null) {
            rootLinearLayout.hideAttachedInput(true)
            llChatBar?.collapse()
            return
        }
        if (softInputOpen) { //收起键盘
            SoftInputHelper.closeSoftKeyboard(chatInput)
            return
        }
        onBackPressed()
    }

    private fun initIntent() {
        MyApplication.closeSingleChatActivity()
        messageIds = HashSet()
        rxPermissions = RxPermissions(this)
        userInfo = AppSharePre.getPersonalInfo()
        if (!intent.hasExtra("groupInfoList") || intent.getSerializableExtra("groupInfoList") == null) {
            finish()
            return
        }
        groupInfo = intent.getSerializableExtra("groupInfoList") as GroupInfo
        // ROOM_ID is static so the event handler can tell the open room's messages from others.
        ROOM_ID = groupInfo?.roomId
        Log.e("ChatMessage", groupInfo?.roomId)
        sendUtils = SendUtils(groupInfo)
        isPullOfflineMessage = intent.getBooleanExtra(PULL_OFFLINE_MESSAGE, false)
    }

    /**
     * Search and type 2 page back by timestamp; other modes page back from the database by offset.
     * isRequestData false means the oldest page was already loaded.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        if (isRequestData) {
            if (type == SEARCH_TYPE || type == 2) {
                getPreviousMessages()
            } else {
                getHistoryFromDatabase(true)
            }
        } else {
            refreshLayout.finishRefresh()
        }
    }

    private var badgeCount = 0
    private var alertDialog: AlertDialog? = null
    private var lastVisiMessage: ChatMessage? = null

    private val badgeView: TextView? by lazy {
        val badgeView = findViewById<TextView>(R.id.badgeView)
        if (Theme.themePosition == 0) badgeView?.setBackgroundResource(R.drawable.shape_chat_green_bg)
        else badgeView?.setBackgroundResource(R.drawable.shape_chat_green_bg_blue)
        return@lazy badgeView
    }

    private val chatInput: EmojiEditText by lazy { llChatBar.chatInput }

    private var softInputOpen = false
    private var isRequestData = true

    val handler = Handler()
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        if (isRequestLoadMore) {
            getLaterMessages()
        } else {
            refreshLayout.finishLoadMore()
        }
    }

    private var index = 0 // 已加载的消息偏移量

    /**
     * The back key goes through onBackPressed so multi-select, the drawer and the draft are
     * handled first.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var res = true
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            res = false
        } else {
            res = super.onKeyDown(keyCode, event)
        }
        return res
    }

    private fun getHistoryFromDatabase(isScroll: Boolean) {
        doAsync {
            val historyCommonMessages = DataSupport.where(
                "roomid=? and isDelete=?",
                this@GroupChatActivity.groupInfo?.roomId,
                0.toString()
            ).order("timestamp desc").offset(index).limit(20).find(ChatMessage::class.java)
            this@GroupChatActivity.runOnUiThread {
                setMessageIds(historyCommonMessages)
                if (historyCommonMessages.isNotEmpty()) {
                    // A page shorter than 20 means the oldest row has been reached, so
                    // isRequestData turns off further refresh paging. For example, 47 rows load as
                    // pages of 20, 20 and 7, and index goes 20, 40, 47.
                    if (historyCommonMessages.size < 20) {
                        isRequestData = false
                        index += historyCommonMessages.size
                    } else {
                        isRequestData = true
                        index += 20
                    }
                    chat_srl_refresh.finishRefresh()
                    chatAdapter.addAll(historyCommonMessages)
                    if (SoftInputHelper.isSHowKeyboard(this@GroupChatActivity, chatInput)) {
                        SoftInputHelper.closeSoftKeyboard(this@GroupChatActivity)
                        handler.postDelayed({ scrollPosition() }, 200)
                    } else {
                        if (!isScroll) {
                            scrollPosition()
                        }
                        // Only on the first load is the oldest loaded row redrawn.
                        if (isFirst) {
                            chatAdapter.notifyItemChanged(chatAdapter.dataCount() - 1)
                            isFirst = false
                        }
                    }
                    chatAdapter.notifyDataSetChanged()
                    chatAdapter.putMultiWhenNewsCome(null)
                } else {
                    // Only reached with an empty result, so this always sets loading to false.
                    loading = historyCommonMessages.isNotEmpty()
                    chat_srl_refresh.finishRefresh()
                }
            }
        }
    }

    private var linearLayoutManager: WrapContentLinearLayoutManager? = null

    /**
     * 滚动时记录最后可见项，用于选择性刷新
     */
    private var lastVisibleItemPosition = 0
    private var isUpdateLastVisibleItemPosition = false

    /**
     * ASYNC runs this on a background thread, so every view change below is posted to handler.
     * handler was created with the activity, on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        // Messages for any room other than the open one raise the badge unless that room is
        // shielded. Messages routed as syncMySend never count.
        if (target == "chatActivity" && behavior == "updateMessage") {
            //其他群的新消息：未屏蔽时累加角标
            val chatMessage = messageEvent.chatMessage
            if (chatMessage.roomid != ROOM_ID && chatMessage.route != SystemPushStatus.syncMySend.type) {
                val setting = RoomSettingHelper.getRoomSetting(chatMessage.roomid)
                if (setting == null || !setting.isShield) {
                    showBadgeView()
                }
            }
        }

        when (target) {
            "GroupChatActivity" -> {
                when (behavior) {
                    "updateMessageList" -> {
                        val messages = messageEvent.messages
                        if (messages.size > 0) {
                            if (messages[0].roomid == groupInfo!!.roomId) {
                                // In type 2 mode, while later pages remain unloaded, the list does
                                // not show the newest end, so live batches are not prepended.
                                if (type == 2 && isRequestLoadMore) return
                                setMessageIds(messages)
                                handler.post {
                                    chatAdapter.addAll(0, messages)
                                    chatAdapter.notifyDataSetChanged()
                                    chatAdapter.putMultiWhenNewsCome(null)
                                    scrollPosition()
                                }
                            }
                        }
                    }
                    "download_progress" -> {
                        val chatMessage = messageEvent.chatMessage
                        if (chatMessage.roomid == groupInfo?.roomId) {
                            // indexOf relies on ChatMessage equality to find the row being
                            // downloaded. Off-screen rows have no view, so their progress is
                            // dropped.
                            val position = chatAdapter.data.indexOf(chatMessage)
                            Log.e(TAG, position.toString() + "\n" + messageEvent.progress)
                            if (position != -1) {
                                val itemView = chatRecyclerView.layoutManager?.findViewByPosition(position)
                                val messageType = chatMessage.type
                                // Image and video rows and file rows share the view id
                                // thumbnailView but use different view classes, so the lookup must
                                // match the type.
                                if (messageType == MessageType.IMAGE.type || messageType == MessageType.VIDEO.type) {
                                    itemView?.findViewById<ThumbnailView>(R.id.thumbnailView)?.let {
                                        it.post { it.setProgress(messageEvent.progress) }
                                    }
                                } else if (messageType == MessageType.FILE.type) {
                                    Log.e("onProgress", messageEvent.progress.toFloat().toString())
                                    itemView?.findViewById<FileThumbnailView>(R.id.thumbnailView)?.let {
                                        it.post { it.setProgress(messageEvent.progress) }
                                    }
                                }
                            }
                        }
                    }
                    "otherAlertGroupName" -> {//更改名称
                        val roomId = messageEvent.roomId
                        val groupName = messageEvent.groupName
                        if (groupInfo!!.roomId == roomId) {
                            groupInfo!!.name = groupName
                            handler.post {
                                setTitleContent()
                            }
                        }
                    }
                    "alertGroupName" -> {//更改名称
                        val roomId = messageEvent.roomId
                        val groupName = messageEvent.groupName
                        if (groupInfo!!.roomId == roomId) {
                            groupInfo!!.name = groupName
                            handler.post {
                                setTitleContent()
                            }
                        }
                    }
                    "updateSilenced" -> {
                        handler.post { updateInputLayout() }
                    }

                    "addNewMember" -> {
                        // getMyMember caches the row, so the cached copy's delFlag is flipped here
                        // for isAbandoned to change without a fresh query. The row must exist, or
                        // the !! throws.
                        if (messageEvent.isIncludeMe) {
                            getMyMember()!!.delFlag = "false"
                        }
                        getMemberList()
                    }
                    "memberLeave" -> {
                    }
                    "updateMember" -> {
                        getMemberListFromDatabase()
                    }
                    "deleteMember" -> {
                        if (messageEvent.isIncludeMe) {
                            getMyMember()!!.delFlag = "true"
                        }
                        getMemberListFromDatabase()
                    }
                    "updateGroupManager" -> {
                        if (groupInfo?.roomId != null) {
                            val group = GroupDao.getGroupInfo(groupInfo!!.roomId)
                            if (group != null) {
                                groupInfo = group
                            }
                            handler.post { setTitleContent() }
                        }
                    }

                    "clearGroupRecoder" -> {
                        // Paging restarts from offset 0. The visible list is cleared after 200 ms.
                        index = 0
                        isRequestData = true
                        handler.postDelayed({
                            flUnreadMessages.visibility = View.GONE
                            chatAdapter.clearData()
                        }, 200)
                    }
                    "disband_group" -> {
                        // A disbanded group's list is reduced to the single disband notice. Status
                        // 1 hides the input bar and makes isAbandoned true.
                        val chatMessage = messageEvent.chatMessage
                        if (chatMessage?.roomid == groupInfo?.roomId) {
                            index = 0
                            chatAdapter.data.clear()
                            chatMessage.descrpiton =
                                DataUtils.formatTimeBase(chatMessage.timestamp)
                            chatMessage.isDisplayTime = true
                            chatAdapter.data.add(chatMessage)
                            groupInfo?.status = 1
                            handler.post {
                                chatAdapter.notifyDataSetChanged()
                                llChatBar.visibility = View.GONE
                            }
                        }
                    }

                    "updateMessage" -> {
                        val chatMessage = messageEvent.chatMessage
                        if (chatMessage.roomid == groupInfo!!.roomId) {
                            Log.d("groupChat","messageIds size:${messageIds?.size}")
                            // messageIds is the dedupe set for this room. A message already held
                            // is dropped, except a withdraw, which replaces the matching row in
                            // place so the row turns into the recall notice.
                            if (messageIds!!.contains(chatMessage.messageId)){
                                if (chatMessage.type == "withdraw") {
                                    val data = chatAdapter.data
                                    val findIndex = data.indexOf(chatMessage)
                                    if (findIndex != -1) {
                                        handler.post {
                                            data[findIndex] = chatMessage
                                            chatAdapter.notifyItemChanged(findIndex)
                                            chatAdapter.putMultiWhenNewsCome(chatMessage)
                                        }
                                    }
                                }
                                return
                            } else {
                                messageIds!!.add(chatMessage.messageId)
                                chatMessage.descrpiton = DataUtils.formatTimeBase(chatMessage.timestamp)
                                handler.post {
                                    val size = chatAdapter.data.size
                                    chatAdapter.data.add(0, chatMessage)
                                    // size was read before the insert, so size > 0 means data[1] is
                                    // the previous newest message. It is compared with the new one to
                                    // decide whether the new row shows a timestamp.
                                    if (size > 0) {
                                        val firstMessage = chatAdapter.data[0]
                                        val nextMessage = chatAdapter.data[1]
                                        val displayTime = ChatHelper.isDisplayTime(nextMessage.timestamp, firstMessage.timestamp)
                                        if (displayTime) {
                                            firstMessage.isDisplayTime = true
                                        }
                                    } else {//当前无消息列表
                                        chatMessage.isDisplayTime = true
                                    }
                                    // The paging offset must equal the rows held. Otherwise the next
                                    // older page would repeat or skip a row, because the insert at 0
                                    // shifts every row one place.
                                    index = chatAdapter.data.size
                                    chatAdapter.notifyItemInserted(0)
                                    chatAdapter.notifyItemRangeChanged(0, chatAdapter.data.size)
                                    chatAdapter.putMultiWhenNewsCome(chatMessage)
                                    scrollBottom(chatMessage)
                                }
                            }
                        } else {//屏蔽群消息列表不显示角标
                            if (chatMessage.route != SystemPushStatus.syncMySend.type && chatMessage.roomid != "100008") {
                                val setting = RoomSettingHelper.getRoomSetting(chatMessage.roomid)
                                if (setting != null && setting.isShield) return
                                showBadgeView()
                            }
                        }
                    }

                    "updateOfflineMessage" -> {//更新离线消息
                        val roomId = messageEvent.roomId
                        val offlineMessageNum = messageEvent.num
                        if (roomId != groupInfo!!.roomId) return
                        // Offline messages arrived while the list was open, so the newest
                        // pageIndex rows are reloaded from offset 0 and the list grows by exactly
                        // that many. For example, with 40 rows shown and 5 offline messages, the
                        // newest 45 rows replace the list and index becomes 45.
                        val pageIndex = index + offlineMessageNum
                        // A count of zero means nothing new for this room, so the list and index
                        // stay as they are.
                        if (offlineMessageNum == 0) return
                        index = 0
                        val historyChatMessages = DataSupport.where(
                            "roomid=? and isDelete=?",
                            groupInfo?.roomId,
                            0.toString()
                        ).order("timestamp desc")
                            .offset(index)
                            .limit(pageIndex)
                            .find(ChatMessage::class.java)
                        handler.post {
                            chat_srl_refresh.finishRefresh()
                            index = pageIndex
                            chatAdapter.data.clear()
                            chatAdapter.addAll(historyChatMessages)
                            setMessageIds(historyChatMessages)
                            chatAdapter.notifyDataSetChanged()
                            chatAdapter.putMultiWhenNewsCome(null)
                            scrollPosition()
                        }
                    }

                    "updateChatMessage" -> {//更新消息
                        val chatMessage = messageEvent.chatMessage
                        if (chatMessage.roomid == groupInfo!!.roomId) {
                            //他人发送的消息直接刷新
                            if (chatMessage.sender != userInfo?.id) {
                                handler.post {
                                    if (!messageEvent.isReSend) {
                                        chatAdapter.notifyItem(chatMessage)
                                        chatAdapter.putMultiWhenNewsCome(chatMessage)
                                    } else {
                                        chatAdapter.notifyAdd(chatMessage)
                                        chatAdapter.putMultiWhenNewsCome(chatMessage)
                                    }
                                    scrollBottom(chatMessage)
                                }
                                return
                            }

                            val data = chatAdapter.data
                            //更改消息状态
                            val message = ChatHelper.getChatMessage(data, chatMessage)
                            if (message != null) {
                                handler.post {//查找本地消息发送成功修改UI状态
                                    SoundPlayUtils.messagePlay() //发送消息提示音
                                    if (!messageEvent.isReSend) {
                                        chatAdapter.notifyItem(message)
                                        chatAdapter.putMultiWhenNewsCome(message)
                                    } else {
                                        // On resend the local row takes the messageId sent back,
                                        // so later events for that id find this row.
                                        message.messageId = chatMessage.messageId
                                        chatAdapter.notifyAdd(message)
                                        chatAdapter.putMultiWhenNewsCome(message)
                                    }
                                    scrollBottom(chatMessage)
                                }
                            }
                        }
                    }
                }


            }
        }
    }

    /**
     * 更新角标
     */
    private fun showBadgeView(show: Boolean = false) {
        if (show) {
            // show = true recounts unread from the database. Any other call adds one for a single
            // new message elsewhere.
            badgeCount = MessageHelper.getUnReadNumOutSide(groupInfo?.roomId!!)
        } else {
            badgeCount += 1
        }
        // Counts above 99 show as "99+". For example, 100 shows "99+" and 7 shows "7". A count of
        // 0 hides the badge.
        val s: String = if (badgeCount > 99) {   //最多显示到99
            "99+"
        } else {
            "$badgeCount"
        }
        runOnUiThread {
            badgeView?.let {
                if (s != "0") {
                    it.visibility = View.VISIBLE
                } else {
                    it.visibility = View.GONE
                }
                it.text = s
            }
        }
    }

    /**
     * 已经在最底,收到消息要滚动,不在底部,自己发消息 滚动到最后,不在底部,别人发消息,不滚动
     */
    private fun scrollBottom(chatMessage: ChatMessage) {
        // Sender-based scroll rule, see the comment above.
        if (ViewUtil.isVisBottom(chatRecyclerView))
            scrollPositionPost()
        else if (chatMessage.sender == userInfo?.id)
            scrollPositionPost()
    }

    private var loading = true

    private var isFirst = true

    fun addInMessageIds(histories: List<ChatMessage>) {
        for (history in histories) {
            // A null messageId is stored as an empty string.
            if (!messageIds!!.contains(history.messageId)) messageIds!!.add(history.messageId ?: "")
        }

    }

    /**
     * 关闭软键盘
     */
    private fun hideSoftKeyBoard() {
        if (SoftInputHelper.isSHowKeyboard(this, chatInput)) {
            SoftInputHelper.closeSoftKeyboard(chatInput)
        }
    }

    /**
     * 页面停止时注销传感器、重置输入栏、关闭软键盘并保存草稿
     */
    override fun onStop() {
        super.onStop()
        // Pairs with registerSensor in onStart.
        chatAdapter.unregisterSensor()
        llChatBar.reset()
        SoftInputHelper.closeSoftKeyboard(this)
        saveDraft()
    }

    fun reSendMessage(type: MessageType, message: ChatMessage) {
        sendUtils?.sendMessageThree(type, message, true)
    }

    private var isReadMessage = false

    /**
     * 清空会话表中该群的未读数目和@标记
     */
    private fun clearUnreadMessage() {
        // LitePal's updateAll skips fields holding their default value. setToDefault forces the
        // zero or false values to be written for onlineMessage and msgNum.
        val conversation = Conversation()
        conversation.setToDefault("onlineMessage")
        conversation.setToDefault("msgNum")
        conversation.isAtMe = "false"
        conversation.updateAll("roomId=?", groupInfo!!.roomId)
        // The main list re-reads its conversations so the cleared unread count shows there.
        EventBus.getDefault().post(MessageEvent("mainActivity", "updateMessage", null))
    }


    private fun initList() {
        chat_srl_refresh.setEnableRefresh(true)
        isRequestData = true
        index = 0
        val size = chatAdapter.data.size
        chatAdapter.data.clear()
        // The old size is captured before clear(), because the remove notice needs the count that
        // was removed.
        chatAdapter.notifyItemRangeRemoved(0, size)
        getHistoryFromDatabase(true)
        getMemberList()
    }

    private fun saveDraft(): Conversation? {
        val trim = chatInput.text.toString()
        val findFirst = DataSupport.where("roomid=?", groupInfo!!.roomId)
            .findFirst(Conversation::class.java)
        var mConversation: Conversation? = findFirst
        if (!trim.isNullOrEmpty()) {
            if (findFirst == null) {
                mConversation = Conversation()
                mConversation.roomId = groupInfo?.roomId
                mConversation.chatType = "group"
                mConversation.avatar = groupInfo?.avatar
                mConversation.name = groupInfo?.name
            }
            // Mention spans are User objects. They are stored as JSON beside the plain text so
            // that reopening the chat can rebuild the draft with its mentions.
            val spans = chatInput.text!!.getSpans(0, chatInput.text!!.length, User::class.java)
            if (spans.isNotEmpty()) {
                mConversation!!.draftJSON = JSON.toJSONString(spans.toList())
            }
            // mConversation is non-null here: it is either the stored row or the one just built.
            mConversation!!.setToDefault("onlineMessage")
            mConversation.setToDefault("msgNum")
            mConversation.isAtMe = "false"
            mConversation.draft = trim
            mConversation.replaceSave()
        } else if (findFirst != null) {
            mConversation = findFirst
            mConversation!!.draft = ""
            mConversation.setToDefault("onlineMessage")
            mConversation.setToDefault("msgNum")
            mConversation.isAtMe = "false"
            mConversation.draftJSON = ""
            mConversation.replaceSave()
        }
        return mConversation
    }

    override fun onDestroy() {
        super.onDestroy()
        chatAdapter.release()
        sendUtils?.onCleared()
        EventBus.getDefault().unregister(this)
        // On leaving, every row in this room has its unread mark cleared.
        changeMessageModeToFailed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing type falls back to -1, which is NORMAL_TYPE.
        type = intent.getIntExtra("type", -1)
        setContentView(R.layout.activity_group_chat2)
    }

    /**
     * EventBus throws if the same subscriber registers twice, so registration is checked first.
     */
    internal fun initEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun getMemberList() {
        OkGo.get<String>("https://api.chat-service.example/group_netty/getGroupMember")
            .params("roomId", groupInfo!!.roomId).execute(object : StringCallback() {
                override fun onSuccess(response: Response<String>) {
                    val result = JSON.parseObject(response.body())
                    // Only status 200 is handled. An empty member list falls back to what the
                    // database already holds.
                    if (result.getIntValue("status") == 200) {
                        try {
                            val dataList =
                                JSON.parseArray(result.getString("data"), GroupMember::class.java)
                            chatAdapter.setMemberList(dataList)
                            if (dataList.size > 0) {
                                updateMemberList(dataList)
                            } else {
                                getMemberListFromDatabase()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                override fun onError(response: Response<String>) {
                    getMemberListFromDatabase()
                }
            })
    }

    fun updateMemberList(dataList: List<GroupMember>?) {
        if (dataList.isNullOrEmpty()) return
        doAsync {
            //先清空成员在添加
            DataSupport.deleteAll(GroupMember::class.java, "roomId=?", roomId)
            dataList.forEach { it.replaceSave() }
            // Only when this screen was opened right after creating the group are the ids passed
            // at creation attached to groupInfo.
            if (intent.getBooleanExtra(GROUP_CREATE_KEY, false)) {
                val userIds = intent.getStringArrayListExtra(USER_IDS_KEY)
                groupInfo!!.setUserIds(userIds)
            }
            getMemberListFromDatabase()
        }
    }

    private fun getMemberListFromDatabase() {
        doAsync {
            val memberList = GroupMemberDao.getMemberList(roomId)
            uiThread {
                if (memberList.size > 0) {
                    sheetMemberAdapter.setNewData(memberList)
                    chatAdapter.setMemberList(memberList)
                }
            }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick returns no data, so only the keyboard is restored.
        if (data == null) {
            showKeyBoard()
            return
        }

        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) { //图片
            val chooserResultList = Matisse.obtainItemResult(data)
            // A non-original pick is compressed first, starting at item 0, and sent from the
            // callback. The loading dialog covers the wait.
            if (!Matisse.obtainOriginalState(data)) {
                showLoadingDialog(getString(R.string.processing))
                ChatHelper.LubanChatPicture(chooserResultList, 0, object : ChatHelper.RecursionCallBack {
                    override fun onResult(mlist: List<Item>) {
                        dismissLoadingDialog()
                        sendUtils?.createFileSendMessage(mlist)
                    }
                })
            } else {
                sendUtils?.createFileSendMessage(chooserResultList)
            }
        } else if (requestCode == 1 && resultCode == 1) {
            val groupInfo = data.getSerializableExtra("groupInfoList") as GroupInfo
            this.groupInfo?.isTop = groupInfo.isTop//群详情返回当前界面刷新置顶,头像
            this.groupInfo!!.avatar = groupInfo.avatar
            this.groupInfo!!.owner = groupInfo.owner
            loadAvatar()
            getMemberList()
            setTitleContent()
            //如果点击擦除记录,直接清空界面
            val clearRecord = data.getBooleanExtra("is_clear_record", false)
            // Only for an encrypted group does a clear-record result rebuild the list from the
            // database.
            if (groupInfo.isEncryptGroup == 1 && clearRecord) {
                initList()
            }
        } else if (requestCode == 1) {
            val groupInfo = data.getSerializableExtra("groupInfoList") as GroupInfo
            this.groupInfo?.let {
                it.isTop = groupInfo.isTop
                it.avatar = groupInfo.avatar
                it.owner = groupInfo.owner
            }
            loadAvatar()
            setTitleContent()
            setRightDrawable()
        } else if (requestCode == PICK_DOCUMENT && resultCode == RESULT_OK) {
            val path = FileUtils.getPathByUri4kitkat(this, data.data)
            // A missing path or file sends nothing.
            if (path == null || !File(path).exists()) return
            //加密群逻辑检查 过滤超出大小限制的文件
            if (groupInfo != null && groupInfo!!.isEncryptGroup == 1 && ChatHelper.checkFileSizeLimit(
                    path
                )
            ) {
                ToastUtils.getInstance().shortToast(getString(R.string.out_size_group_chagt))
                return
            }
            sendUtils?.createFileSendMessage(path)
        } else if (requestCode == 3 && resultCode == 1) {
            getMemberListFromDatabase()
        } else if (requestCode == 77 && resultCode == 66) {
            try {
                // Removes the one character before the cursor, then appends the picked user as a
                // mention span. The name gets a trailing space. With the cursor at 0 the delete
                // throws and is caught, so nothing is inserted.
                chatInput.text!!.delete(chatInput.selectionEnd - 1, chatInput.selectionEnd)
                val user = User(data.getStringExtra("id"), data.getStringExtra("name") + " ")
                (chatInput.text as SpannableStringBuilder).append(Weibo.newSpannable(user))
                handler.postDelayed({
                    SoftInputHelper.openSoftKeyboard(chatInput)
                }, 200)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else if (requestCode == 2) {
            val serializableExtra = data.getSerializableExtra("groupInfoList") as GroupInfo?
            //如果点击擦除记录,直接清空界面
            val clearRecord = data.getBooleanExtra("is_clear_record", false)
            if (serializableExtra != null && serializableExtra.isEncryptGroup == 1 && clearRecord) {
                initList()
            }
        }
    }

    /**
     * 创建加密会话的系统消息
     */
    private fun createSystemMessage() {
        if (groupInfo != null && groupInfo!!.isEncryptGroup == 1) {
            ChatHelper.createCryptoGroupSystemMessage(groupInfo?.roomId)
        }
    }

    private fun showKeyBoard() {
        if (isSoftOpen) {
            // Waits 300 ms so the keyboard opens after the returning screen's layout.
            handler.postDelayed({
                SoftInputHelper.openSoftKeyboard(chatInput)
            }, 300)
        }
    }

    private fun setRightDrawable() {
        if (ToggleHelper.isMute(groupInfo?.roomId)) {
            bellDrawable = getDrawable(R.drawable.ic_bell_12dp)
            bellDrawable?.bounds =
                Rect(0, 0, bellDrawable!!.minimumWidth, bellDrawable!!.minimumHeight)
        } else {
            bellDrawable = null
        }
        setTitleDrawable()
    }

    //退出群聊时将该群消息的未读标记清零
    private fun changeMessageModeToFailed() {
        val message = ChatMessage()
        message.unReadMessage = "0"
        message.updateAll("roomid=?", roomId)
    }

    //删除消息
    fun deleteMessage(position: Int) {
        val data = chatAdapter.data
        // Rows sharing a backId are marked deleted together. A row without one is marked by its
        // own messageId.
        if (!TextUtils.isEmpty(data[position].backId)) {
            val chatMessage = ChatMessage()
            chatMessage.isDelete = "1"
            chatMessage.updateAll("backid=?", data[position].backId)
        } else {//不是叠加消息 处理自己
            val chatMessage = ChatMessage()
            chatMessage.isDelete = "1"
            chatMessage.updateAll("messageid=?", data[position].messageId)
        }

        val conversation = ConversationDao.getConversation(roomId)
        // A one-row list empties the conversation preview. Deleting position 0, the newest row,
        // moves the preview to data[1], the next newest.
        if (conversation != null && data.size > 0) {//删除最后一条消息时清空会话内容
            if (data.size == 1) {
                conversation.content = ""
                val event = MessageEvent("chatFragment", "deleteConversation")
                event.setConversation(conversation)
                EventBus.getDefault().post(event)
            }
            // 删除最新一条消息时用下一条更新会话
            else if (position == 0) {
                val message1 = data[position + 1]
                MessageHelper.receiveNewsMessage(message1, false, true)
            }
        }
        data.removeAt(position)
        // The redraw waits 200 ms, after the row has already left data.
        handler.postDelayed({
            chatAdapter.notifyDataSetChanged()
        }, 200)
    }

    /**
     * 删除本地消息
     */
    fun deleteMessage(position: Int, method:()->Unit){
        val data = chatAdapter.data
        if (!TextUtils.isEmpty(data[position].backId)) {
            val chatMessage = ChatMessage()
            chatMessage.isDelete = "1"
            chatMessage.updateAll("backid=?", data[position].backId)
        } else {//不是叠加消息 处理自己
            val chatMessage = ChatMessage()
            chatMessage.isDelete = "1"
            chatMessage.updateAll("messageid=?", data[position].messageId)
        }

        val conversation = ConversationDao.getConversation(roomId)
        if (conversation != null && data.size > 0) {//删除最后一条消息时清空会话内容
            if (data.size == 1) {
                conversation.content = ""
                val event = MessageEvent("chatFragment", "deleteConversation")
                event.setConversation(conversation)
                EventBus.getDefault().post(event)
            }
            // 删除最新一条消息时用下一条更新会话
            else if (position == 0) {
                val message1 = data[position + 1]
                MessageHelper.receiveNewsMessage(message1, false, true)
            }
        }
        data.removeAt(position)
        method()
    }


    fun showMultiMenu(isShow: Boolean) {
        if (isShow) {
            if (SoftInputHelper.isSHowKeyboard(this, chatInput)) {
                SoftInputHelper.closeSoftKeyboard(chatInput)
            }
            llChatBar.visibility = View.GONE
            llChatMulti.visibility = View.VISIBLE
        } else {
            llChatBar.visibility = View.VISIBLE
            llChatMulti.visibility = View.GONE
        }
    }

    private fun initMultiView() {
        ivMultiChatForward.setOnClickListener(multiForwardListener)
        ivMultiChatCollection.setOnClickListener(multiCollectionListener)
        ivMultiChatDel.setOnClickListener(multiDelListener(this))
    }

    /**
     * Back first leaves multi-select, then closes the member drawer. Only then is the draft saved,
     * and it is returned to the caller as "result".
     */
    override fun onBackPressed() {
        if (chatAdapter.isOpenMultiSelect()) {
            chatAdapter.setMultiSelectOff(false)
            return
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            drawerLayout.closeDrawer(GravityCompat.END)
            return
        }
        val saveDraft = saveDraft()
        if (saveDraft != null) {
            setResult(RESULT_OK, Intent().putExtra("result", saveDraft))
        }
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Recording stops when the screen loses focus.
        llChatBar.endAudio()
    }

    private fun initInputItem() {
        //如果群状态不为正常,隐藏输入栏
        if (groupInfo != null && groupInfo!!.status == 1) {
            // Status 1 hides the input bar.
            llChatBar.visibility = View.GONE
        }
        llChatBar.initEmoji(this, mapView, rootLinearLayout)
        llChatBar.setChatMore(
            chatMoreListener(
                llChatBar,
                this
            )
        )
        updateInputLayout()
        llChatBar.setFinishRecorderCallBack(object : AudioRecorderButton.AudioFinishRecorderCallBack {
            override fun onFinish(seconds: Float, filePath: String?, loglat: List<Double?>?, isCancel: Boolean) {
                val chatMessage = ChatHelper.createFileMessage(
                    File(filePath),
                    roomId, null, seconds.toLong()
                )
                // The recorded location list is kept as JSON in measureInfo.
                chatMessage.measureInfo = GsonHelper.toJson(loglat)
                //缓存本地消息
                chatMessage.replaceSave()
                chatMessage.isNoSend = isCancel
                sendUtils?.sendMessageThree(MessageType.AUDIO, chatMessage)
            }
        })

        llChatBar.setInputBarListener(inputBarListener(this))
        chatInput.addTextChangedListener(chatInputWatcher(llChatBar, this))
        Weibo.init(chatInput)
        chatInput.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
        chatInput.setSingleLine(false)
        chatInput.maxLines = 3
        val chatDraft = intent.getStringExtra("chatDraft") //草稿
        // A draft with stored mention spans is rebuilt as spannable text. A plain draft is set
        // directly and focused.
        val chatDraftList = intent.getSerializableExtra("chatDraftList") as ArrayList<*>?
        if (chatDraftList != null) {
            chatInput.text!!.append(StringUtils.getSSBFromString(chatDraft, chatDraftList))
        } else if (!TextUtils.isEmpty(chatDraft)) {
            chatInput.setText(chatDraft)
            chatInput.requestFocus()
        }

        chatInput.setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (event?.action == KeyEvent.ACTION_DOWN) {
                        // KeyCodeDeleteHelper decides deletion on key down. Returning true
                        // consumes the key so the default delete does not also run.
                        return KeyCodeDeleteHelper.onDelDown(chatInput.text!!)
                    }
                }
                return false
            }
        })

        KeyboardUtil(this).setOnKeyboardChangeListener(object : KeyboardUtil.KeyboardChangeListener {
            override fun onKeyboardShow(keyboardHight: Int) {
                softInputOpen = true
                scrollPositionPost()
            }

            override fun onKeyboardHide() {
                softInputOpen = false
                if (rootLinearLayout?.currentInput == null) {
                    llChatBar?.emojiNormal()
                }
            }
        })
        llChatBar.expand()
    }

    private fun updateInputLayout() {
        llChatBar?.apply {
            val id = groupInfo?.roomId ?: ""
            val groupInfo = GroupDao.getGroupInfo(id)
            val selfRoomId = this@GroupChatActivity.groupInfo?.roomId ?: ""
            val selfUserId = userInfo?.id ?: ""
            val m = GroupMemberDao.getGroupSelfMember(selfRoomId, selfUserId)
            // A member silenced personally never gets input. Under group-wide silence only
            // adminType 0 loses it, and with no own member row input stays available.
            if (m != null && m.isForbidSpeakFlag()) {
                showNoInputLayout()
            } else {
                val isForbidSpeakFlag = groupInfo?.isForbidSpeakFlag() ?: false
                if (isForbidSpeakFlag) {
                    if (m != null && m.adminType == 0) {
                        showNoInputLayout()
                    } else {
                        showInputLayout()
                    }
                } else {
                    showInputLayout()
                }
            }
        }
    }

    private fun getGroupInfo() {
        ChatInterface.getGroupInfo(roomId, object : BaseRequestCallback<GroupInfo>(){
            override fun onSuccess(data: GroupInfo) {
                groupInfo = data
                // The title uses the server's fresh member count. The group is also saved locally,
                // so later database reads see it.
                val title = data.name + "(" + data.memberCount + ")"
                titleContent?.text = title
                if (!isFinishing) {
                    loadAvatar()
                }
                data.replaceSave()
            }

            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                // This failure code marks the group as banned, which makes isAbandoned true and
                // blocks settings and the drawer.
                if (code != null && code == 30002) {
                    isGroupBand = true
                }
            }
        })
    }

    private fun setTitleContent() {
        // No count or a count of 0 shows the name alone. For example, "Team" with 5 members shows
        // "Team(5)".
        val s = if (groupInfo?.memberCount ?: 0 <= 0) {
            groupInfo?.name
        } else {
            groupInfo?.name + "(" + groupInfo!!.memberCount + ")"
        }
        titleContent?.text = s
    }

    private var isGroupBand = false

    private fun getPreviousMessages() {
        // Rows older than minTimestamp, 20 per page past index, appended at the old end of the
        // list.
        val historyCommonMessages = DataSupport.where(
            "roomid=? and timestamp<? and isDelete=?",
            this.groupInfo!!.roomId,
            "" + minTimestamp.toString(),
            0.toString()
        ).order("timestamp desc")
            .offset(index)
            .limit(20)
            .findAsync(ChatMessage::class.java)
        historyCommonMessages.listen(object : FindMultiCallback {
            override fun <T : Any?> onFinish(t: MutableList<T>?) {
                chat_srl_refresh.finishRefresh()
                if (t!!.isNotEmpty()) {
                    if (t.size < 20) {
                        isRequestData = false
                        index += t.size
                    } else {
                        isRequestData = true
                        index += 20
                    }
                    chatAdapter.addAll(t as List<ChatMessage>)
                    setMessageIds(t)
                    chatAdapter.notifyDataSetChanged()

                }
            }
        })
    }

    private fun getLaterMessages() {
        // Rows newer than maxTimestamp, newest first, 20 per page past loadMoreIndex. They are
        // prepended since position 0 is the newest row.
        val historyCommonMessages = DataSupport.where(
            "roomid=? and isDelete=? and timestamp > ?",
            groupInfo!!.roomId,
            0.toString(),
            "" + maxTimestamp.toString()
        ).order("timestamp desc").offset(loadMoreIndex).limit(20).find(ChatMessage::class.java)
        chat_srl_refresh.finishRefresh()
        if (historyCommonMessages.size > 0) {
            // A short page ends forward paging. For example, 25 newer rows load as 20, then 5.
            if (historyCommonMessages.size < 20) {
                isRequestLoadMore = false
                loadMoreIndex += historyCommonMessages.size
            } else {
                isRequestLoadMore = true
                loadMoreIndex += 20
            }
            chatAdapter.addAll(0, historyCommonMessages)
            setMessageIds(historyCommonMessages)
            chatAdapter.notifyDataSetChanged()
            scrollPositionPost()
        }
    }

    /**
     * Scrolls at once to the newest row.
     */
    internal fun scrollPositionPost() {
        linearLayoutManager?.scrollToPosition(0)
    }

    internal fun scrollPosition() {
        // Scrolls to the newest row after 300 ms, once the data change has been laid out.
        handler.postDelayed({ linearLayoutManager!!.scrollToPosition(0) }, 300)
    }

    fun unReadMessageVisibility(): Boolean {//显示查看最新消息tip
        return isReadMessage
    }

    internal fun findVisibleInit(unReadPosition: Int) {
        // Waits 500 ms so positions are laid out before the unread row is located.
        handler.postDelayed(findVisibleInitAction(this, unReadPosition), 500)
    }


    fun addFavorite(message: ChatMessage) {
        // Storage read and write are requested before the message is favorited.
        RxPermissions(this)
            .request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).subscribe(addFavoriteConsumer(message))
    }

    fun sendWithdrawMessage(chatMessage: ChatMessage) {
        val groupMember = MessageDao.getGroupMember(userInfo?.id ?: "", roomId)
        // The message is rewritten locally as a recall notice, saved, then sent.
        chatMessage.type = MessageType.WITHDRAW.type
        chatMessage.content = getString(R.string.you2) + getString(R.string.chehui_tips)
        chatMessage.userName = groupMember?.showName
        chatMessage.save()
        sendUtils?.sendMessageLast(chatMessage)
    }

    internal fun isDisplay(message: ChatMessage): Boolean {
        val sendTime = message.timestamp
        // Recall is offered only for our own messages still inside the withdraw time window.
        if (ChatHelper.isDisplayWithDraw(sendTime)) {
            if (message.sender == userInfo?.id) {
                return true
            }
        }
        return false
    }

    inner class DialogItemClickListener(private val strs: Array<String>, private val position: Int, val message: ChatMessage, private val result: String) :
        DialogInterface.OnClickListener {
        /**
         * Items are matched by label text, so labels in one menu must be distinct. result holds
         * the decoded QR text, or "" when there is none.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            val s = strs[which]
            when (s) {
                getString(R.string.copy) -> {
                    chatAdapter.data[position].content.copy()
                }
                getString(R.string.delete) -> {
                    deleteMessage(position)
                }
                getString(R.string.recall) -> {
                    DialogHelper.showSimpleDialog(this@GroupChatActivity, getString(R.string.sure_withdraw),
                        DialogInterface.OnClickListener { _, _ ->
                            sendWithdrawMessage(message)
                        }).show()
                }
                getString(R.string.favorite) -> {
                    addFavorite(message)
                }
                getString(R.string.forward) -> {
                    ForwardLinkActivity.start(this@GroupChatActivity, message)
                }
                getString(R.string.multiSelect) -> {
                    chatAdapter.setMultiSelectOff(true)
                }
                getString(R.string.slient_play) -> {
                    val position1 = chatAdapter.data.indexOf(message)
                    var iv: ImageView? = null
                    if (position1 != -1) {
                        val viewByPosition = linearLayoutManager?.findViewByPosition(position1)
                        iv = viewByPosition?.findViewById(R.id.iv)
                    }
                    PreviewActivity.start(
                        this@GroupChatActivity,
                        message.messageId,
                        iv,
                        true
                    )
                }
                getString(R.string.scan_qr_coed_in_image) -> {
                    //解析二维码
                    Router.decodeQRCodeStart(this@GroupChatActivity, result)
                }
            }
            dialog.dismiss()
        }
    }

    private fun showChatMessageDialog(position: Int) {
        val message = chatAdapter.data[position]

        // 非法消息
        if (!StringUtils.isValidLong(message.messageId)) return

        // isMute follows isEncrypt. Encrypted groups get only delete, recall, cancel or play,
        // without copy, forward, favorite or multi-select.
        val isMute = groupInfo?.isEncrypt == 1
        val stringArray: Array<String> //show dialog str;
        val type = message.type
        when (type) {
            "text" -> stringArray = if (isDisplay(message)) {
                if (isMute)
                    arrayOf(
                        getString(R.string.delete),
                        getString(R.string.recall)
                    )
                else arrayOf(
                    getString(R.string.copy),
                    getString(R.string.delete),
                    getString(R.string.recall),
                    getString(R.string.favorite),
                    getString(R.string.forward),
                    getString(R.string.multiSelect)
                )
            } else {
                if (isMute)
                    arrayOf(
                        getString(R.string.delete),
                        getString(R.string.cancel)
                    )
                else arrayOf(
                    getString(R.string.copy),
                    getString(R.string.delete),
                    getString(R.string.favorite),
                    getString(R.string.forward),
                    getString(R.string.multiSelect)
                )
            }
            "article" -> stringArray = if (isDisplay(message)) {
                if (isMute) arrayOf(
                    getString(R.string.delete),
                    getString(R.string.recall)
                ) else arrayOf(
                    getString(R.string.delete),
                    getString(R.string.recall),
                    getString(R.string.favorite),
                    getString(R.string.forward),
                    getString(R.string.multiSelect)
                )
            } else {
                if (isMute)
                    arrayOf(
                        getString(R.string.delete),
                        getString(R.string.cancel)
                    )
                else
                    arrayOf(
                        getString(R.string.delete),
                        getString(R.string.favorite),
                        getString(R.string.forward),
                        getString(R.string.multiSelect)
                    )
            }
            "video" -> stringArray = if (isDisplay(message)) {
                if (isMute) arrayOf(
                    getString(R.string.slient_play),
                    getString(R.string.recall),
                    getString(R.string.delete)
                ) else arrayOf(
                    getString(R.string.slient_play),
                    getString(R.string.forward),
                    getString(R.string.favorite),
                    getString(R.string.delete),
                    getString(R.string.recall),
                    getString(R.string.multiSelect)
                )
            } else {
                if (isMute)
                    arrayOf(
                        getString(R.string.slient_play),
                        getString(R.string.delete)
                    )
                else
                    arrayOf(
                        getString(R.string.slient_play),
                        getString(R.string.forward),
                        getString(R.string.favorite),
                        getString(R.string.delete),
                        getString(R.string.multiSelect)
                    )
            }
            MessageType.IMAGE.type,
            MessageType.LOCATION.type,
            MessageType.AUDIO.type,
            MessageType.FILE.type -> {
                stringArray = if (isDisplay(message)) {
                    if (isMute)
                        arrayOf(getString(R.string.recall), getString(R.string.delete))
                    else arrayOf(
                        getString(R.string.recall),
                        getString(R.string.forward),
                        getString(R.string.favorite),
                        getString(R.string.delete),
                        getString(R.string.multiSelect)
                    )
                } else {
                    if (isMute)
                        arrayOf(getString(R.string.delete), getString(R.string.cancel))
                    else arrayOf(
                        getString(R.string.forward),
                        getString(R.string.favorite),
                        getString(R.string.delete),
                        getString(R.string.multiSelect)
                    )
                }
            }
            "rtc_video",
            "rtc_audio" -> {
                // Call records only offer delete and cancel.
                stringArray = arrayOf(getString(R.string.delete), getString(R.string.cancel))
            }
            else -> stringArray = if (isDisplay(message)) {
                if (isMute)
                    arrayOf(getString(R.string.recall), getString(R.string.delete))
                else arrayOf(
                    getString(R.string.recall),
                    getString(R.string.forward),
                    getString(R.string.delete),
                    getString(R.string.multiSelect)
                )
            } else {
                if (isMute)
                    arrayOf(getString(R.string.delete), getString(R.string.cancel))
                else
                    arrayOf(
                        getString(R.string.forward),
                        getString(R.string.delete),
                        getString(R.string.multiSelect)
                    )
            }

        }
        alertDialog = DialogHelper.showItemsChooseDialog(
            this@GroupChatActivity,
            stringArray,
            DialogItemClickListener(stringArray, position, message, "")
        )
        alertDialog?.show()
        // QR decoding runs after the dialog is shown. When a code is found, the dialog is rebuilt
        // with one extra item that carries the decoded text.
        if (message.type == "image") {
            QrCode.decodeQRCode(message.local_path).addListener(object : ListenableFuture.Listener<String> {
                override fun onSuccess(result: String?) {
                    // 图片中识别到二维码时，追加识别二维码选项
                    if (result.isNullOrEmpty()) return
                    runOnUiThread {
                        val items = stringArray + getString(R.string.scan_qr_coed_in_image)
                        alertDialog?.dismiss()
                        alertDialog = DialogHelper.showItemsChooseDialog(
                            this@GroupChatActivity,
                            items,
                            DialogItemClickListener(items, position, message, result)
                        )
                        alertDialog?.show()
                    }
                }

                override fun onFailure(e: ExecutionException?) {}
            })
        }
    }
}
