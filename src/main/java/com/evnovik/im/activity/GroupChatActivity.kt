package com.evnovik.im.activity

import android.Manifest
import android.annotation.SuppressLint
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
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.isGone
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tbruyelle.rxpermissions2.RxPermissions

import com.alibaba.fastjson.JSON
import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.evnovik.im.R
import com.evnovik.im.adapter.ChatHost
import com.evnovik.im.adapter.GroupChatAdapter
import com.evnovik.im.adapter.SheetMemberAdapter
import com.evnovik.im.application.MyApplication
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.listener.OnItemLongClickListener
import com.evnovik.im.common.matisse.Matisse
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.common.utils.KeyboardUtil
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.utils.StringUtils
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ViewUtil
import com.evnovik.im.common.utils.Weibo
import com.evnovik.im.common.widget.AudioRecorderButton
import com.evnovik.im.common.widget.FileThumbnailView
import com.evnovik.im.common.widget.InputBarLayout
import com.evnovik.im.common.widget.ThumbnailView
import com.evnovik.im.common.widget.WrapContentLinearLayoutManager
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.database.User
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.database.dao.RequestHelper
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.database.dao.WaitingMessageDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.Common
import com.evnovik.im.core.model.CommonRequest
import com.evnovik.im.core.model.ConnectState
import com.evnovik.im.core.model.FavoriteAddResponse
import com.evnovik.im.core.model.FileRecentInfo
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.SystemPushStatus
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.MessageHelper
import com.evnovik.im.helper.Router
import com.evnovik.im.helper.SendUtils
import com.evnovik.im.helper.SocketHelper
import com.evnovik.im.helper.ToggleHelper
import com.evnovik.im.kxt.copy
import com.evnovik.im.utils.KeyCodeDeleteHelper
import com.evnovik.im.utils.QrCode
import com.evnovik.im.views.DownloadDialog

import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.Objects
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_group_chat2.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

class GroupChatActivity : BaseToolbarActivity(), OnRefreshListener, OnLoadMoreListener, ChatHost {

    private var isPullOfflineMessage: Boolean = false

    private var dialog: AlertDialog? = null
    var alertDialog: AlertDialog? = null

    private var bellDrawable: Drawable? = null
    var rxPermissions: RxPermissions? = null

    /**
     * Null ids are stored as an empty string.
     */
    public fun addInMessageIds(list: List<ChatMessage>) {
        for (chatMessage in list) {
            if (!messageIds!!.contains(chatMessage.messageId)) {
                messageIds!!.add(chatMessage.messageId ?: "")
            }
        }
    }

    private val TAG = "GroupChatActivity"

    val chatAdapter by lazy {
        GroupChatAdapter(this@GroupChatActivity)
    }
    private var isReadMessage = false

    /**
     * The first access to this adapter also wires it into memberRecyclerView.
     */
    private val sheetMemberAdapter by lazy {

        SheetMemberAdapter(this@GroupChatActivity).apply {
            memberRecyclerView.setHasFixedSize(true)
            memberRecyclerView.layoutManager = LinearLayoutManager(this@GroupChatActivity)
            memberRecyclerView.adapter = this

        }
    }

    override val point by lazy { Point() }

    internal var isSoftOpen = false

    var groupInfo: GroupInfo? = null
    private var maxTimestamp = 0L
    private var minTimestamp = 0L
    private var loadMoreIndex = 0
    var index: Int = 0
    private var userInfo: UserInfo? = null
    private var isRequestLoadMore = false
    var isRequestData = true
    private var type = -1
    private var historyMessage: ChatMessage? = null

    internal var isFirst = true
    internal var isShowOpen = false

    val handler = Handler()

    private var myMember: GroupMember? = null
        get() {
            // The lookup runs on each read until a row is found. Once non-null, the value is
            // cached until it is reassigned.
            if (field == null) {
                field = DataSupport.where("userId=? and roomid=?", userInfo?.id, groupInfo?.roomId)
                        .findFirst(GroupMember::class.java)
            }
            return field
        }

    private var softInputOpen = false

    private var messageIds: MutableSet<String>? = null


    val chatInput by lazy { llChatBar.getChatInput() }


    internal var sendUtils: SendUtils? = null

    override fun initView() {

        initIntent()
        title = ""
        initDrawerLayout()
        setCryptoTitleContent()

        setContentInsetStartWithNavigation()

        setRightDrawable()
        initTitleContentListener()

        loadAvatar()

        initInputItem()
        showBadgeView(true)

        actionBack?.setOnClickListener {
            actionBackUp()
        }


        initMultiView()

        linearLayoutManager = WrapContentLinearLayoutManager(this@GroupChatActivity)

        linearLayoutManager?.orientation = androidx.recyclerview.widget.RecyclerView.VERTICAL

        // Reverse layout puts adapter index 0 at the bottom of the screen, so index 0 is always
        // the newest message. Newer messages are inserted at 0, and older pages are appended at
        // the end of the data list. "Scroll to position 0" therefore means "scroll to the newest
        // message" throughout this class.
        linearLayoutManager?.setReverseLayout(true)//反转 从下往上增长 数据库插入消息的位置 0 从尾部增长

        linearLayoutManager?.stackFromEnd = true


        chatRecyclerView.layoutManager = linearLayoutManager


        chatAdapter.setOnChildClickListener(object : GroupChatAdapter.OnChildClickListener {
            override fun onRootViewClick(chatMessage: ChatMessage) {
                if (chatAdapter.isOpenMultiSelect) {
                    chatAdapter.putMultiData(chatMessage)
                }
                hideSoftKeyBoard()


            }
        })

        chatRecyclerView.addOnScrollListener(object : androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: androidx.recyclerview.widget.RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                // Selection is cleared on every scroll state change.
                chatAdapter.clearSelectAll()

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (flUnreadMessages.visibility == View.VISIBLE) {
                        // When idle, the unread banner is hidden once lastVisiMessage's index is
                        // at or below the last visible position. Any other scroll state closes the
                        // keyboard.
                        val indexOf = chatAdapter.data.indexOf(lastVisiMessage)
                        if (indexOf != -1) {
                            if (indexOf <= (linearLayoutManager?.findLastVisibleItemPosition() ?: 0)) {
                                flUnreadMessages.visibility = View.GONE
                            }
                        }
                    }


                } else {
                    if (SoftInputHelper.isSHowKeyboard(this@GroupChatActivity, this@GroupChatActivity.chatInput)) {
                        SoftInputHelper.closeSoftKeyboard(this@GroupChatActivity)
                    }


                }
            }

            override fun onScrolled(recyclerView: androidx.recyclerview.widget.RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Scroll tracking applies only in normal mode (type -1).
                if (type != -1) return

            }
        })

        chatRecyclerView.itemAnimator = null

        // The last-seen decoration is added only if an unread message from someone else exists in
        // this room when the screen opens. It is anchored to that message's id.
        val chatMessage = DataSupport.where("sender != ? and unReadMessage = 1 and roomId=? and isDelete = 0", AppSharePre.getId(), getRoomId()).findFirst(ChatMessage::class.java)
        chatMessage?.let {
            val lastSeenHeader = GroupChatAdapter.LastSeenHeader(chatAdapter, it.messageId)
            chatRecyclerView.addItemDecoration(lastSeenHeader)
        }

        chatRecyclerView.adapter = chatAdapter

        chatAdapter.onItemLongClickListener = object : OnItemLongClickListener {
            override fun onItemLongClick(view: View, position: Int) {
                if (chatAdapter.isOpenMultiSelect) return

                showChatMessageDialog(position)
            }

        }

        // Load-more, which adds newer messages, is enabled only in history mode (type 2).
        // Pull-to-refresh, which adds older messages, is always wired.
        if (type != 2) {
            chat_srl_refresh.setEnableLoadMore(false)
        } else {
            chat_srl_refresh.setEnableLoadMore(true)
            chat_srl_refresh.setOnLoadMoreListener(this as OnLoadMoreListener)
        }

        chat_srl_refresh.setRefreshHeader(ClassicsHeader(this@GroupChatActivity))
        chat_srl_refresh.setOnRefreshListener(this as OnRefreshListener)

        loadData()
        clearUnreadMessage()
        getGroupInfo()
    }

    private fun clearUnreadMessage() {
        val conversation = ConversationDao.getConversation(groupInfo!!.roomId)
        conversation?.apply {
            setToDefault("onlineMessage")
            setToDefault("msgNum")
            isAtMe = "false"
            replaceSave()
        }
        // Resets this room's unread counters and @-me flag, then tells the main screen to refresh
        // its list.
        EventBus.getDefault().post(MessageEvent("mainActivity", "updateMessage", null))
    }

    private fun createSystemMessage() {
        if (groupInfo?.isEncryptGroup == 1) {
            ChatHelper.createCryptoGroupSystemMessage(groupInfo?.roomId)
        }
    }

    private fun setCryptoTitleContent() {
        if (groupInfo?.isEncrypt == 1) {
            // FLAG_SECURE blocks screenshots and screen recording of encrypted group chats.
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
            createSystemMessage()
        }
        // The lock icon is shown only for encrypted groups.
        ivCryptoIcon?.isGone = groupInfo?.isEncrypt != 1
        setTitleDrawable()
    }

    private fun getMemberListFromDatabase() {
        doAsync {
            val groupMembers = GroupMemberDao.getGroupMembers(groupInfo?.roomId ?: "")
            if (groupMembers.isNullOrEmpty()) return@doAsync
            DataHelper.setGroupMembers(groupMembers)
            sendUtils?.groupMembers = groupMembers

            val sortGroupMembers = DataHelper.sortByGroupMembersByManager(groupMembers)
            // Database work runs in the background. View and adapter updates are posted to the
            // main thread after 200 ms.
            handler.postDelayed({
                groupInfo?.let { groupInfo ->
                    if (groupInfo.memberCount == 0) {
                        groupInfo.memberCount = sortGroupMembers.size
                        groupInfo.replaceSave()
                    }
                }

                groupInfo?.memberCount = sortGroupMembers.size

                // Requires userInfo, which is read from AppSharePre in initIntent.
                myMember = ChatHelper.getMyselfMemberInfo(sortGroupMembers, userInfo!!)
                chatAdapter.setMemberList(sortGroupMembers)
                sheetMemberAdapter.groupInfo = groupInfo
                sheetMemberAdapter.setData(sortGroupMembers)
                sheetMemberAdapter.suggestList = sortGroupMembers
                sheetMemberAdapter.notifyDataSetChanged()
                setTitleContent()
            }, 200)

        }
    }

    private fun getGroupOfflineMessage() {
        // One-shot guard: when the flag is set, this call is skipped and the flag is cleared. The
        // next call sends normally. The flag is set from the intent extra or by
        // getHistoryFromDatabase.
        if (isPullOfflineMessage) {
            isPullOfflineMessage = false
            return
        }
        doAsync {
            val request = GsonHelper.toJson(CommonRequest(Common.All_OFF_LINE_MSG.value,
                    RequestHelper.generateRequest().requestId,
                    CommonRequest.Priority(arrayListOf(groupInfo?.roomId ?: ""), MessageHelper.getIdentityKey())))
            if (SocketHelper.isConnect() == true) {
                SocketHelper.send(request)
            } else {
                // Without a connection, the request is queued under the flag "1002" only if no
                // all-offline request is already waiting, so repeated calls do not stack
                // duplicates. A reconnect is then started.
                if (!WaitingMessageDao.offlineMsgAllExist()) {
                    WaitingMessageDao.saveMessageFromJsonFlag(request, "1002")
                }
                SocketHelper.reconnect()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getIntExtra("type", -1)
        setContentView(R.layout.activity_group_chat2)
    }

    public fun getRoomId(): String {
        return groupInfo?.roomId ?: ""
    }


    private fun loadData() {
        when (type) {
            -1 -> {
                initList()
            }
            1 -> {
                getMemberListFromDatabase()
                loadSearchHistory()
            }
            2 -> {
                loadHistory()
            }
        }

    }

    /**
     * 加载历史记录消息
     */
    private fun loadHistory() {
        doAsync {
            // A missing window bound reads as -1.
            minTimestamp = intent.getLongExtra("minTimes", -1L)
            maxTimestamp = intent.getLongExtra("maxTimes", -1L)


            val historyMessages = MessageDao.getHistoryMessage(getRoomId(), minTimestamp, maxTimestamp)

            runOnUiThread {
                chatAdapter.addAll(historyMessages)
                setMessageIds(historyMessages!!)
                chatAdapter.notifyDataSetChanged()
                loadHistoryMore()
            }

            // For search and history modes, event registration happens only after the loaded
            // messages are in the adapter (history: queued to it ahead of any event).
            initEventBus()
        }

    }

    private fun loadHistoryMore() {
        doAsync {
            val fromChatLimit = MessageDao.getHistoryMessageFromChat(getRoomId(), maxTimestamp)

            // Later messages from the chat go to index 0, the bottom. The scroll then moves to the
            // last index, the oldest message at the top.
            runOnUiThread {
                chatAdapter.addAll(0, fromChatLimit)
                setMessageIds(fromChatLimit!!)
                chatAdapter.notifyDataSetChanged()
                linearLayoutManager?.scrollToPosition(chatAdapter.itemCount - 1)
            }

        }

    }

    private fun loadSearchHistory() {
        doAsync {

            if (intent.hasExtra("message")) {
                historyMessage = intent.getSerializableExtra("message") as ChatMessage
                // Newer messages start at the search hit's timestamp. minTimestamp then moves to
                // the oldest row of the limited page, so refresh continues below it.
                minTimestamp = historyMessage?.timestamp ?: 0L
                val historyMessages = MessageDao.getHistoryMessageFromChat(getRoomId(), minTimestamp)
                val fromChatLimit = MessageDao.getHistoryMessageFromChatLimit(getRoomId(), minTimestamp)

                if (!fromChatLimit.isNullOrEmpty()) {
                    val chatMessage = fromChatLimit[fromChatLimit.size - 1]
                    minTimestamp = chatMessage.timestamp
                }

                chatAdapter.addAll(historyMessages)
                chatAdapter.addAll(fromChatLimit)

                runOnUiThread {
                    chatAdapter.notifyDataSetChanged()

                    // Without a "message" extra, nothing is loaded, but events are still
                    // registered.
                    val position = chatAdapter.data.indexOf(historyMessage)
                    if (position != -1) {
                        linearLayoutManager?.scrollToPosition(position)
                    }
                }

            }
            initEventBus()
        }

    }

    private fun getPreviousMessages() {
        DataSupport.where("roomid=? and timestamp<? and isDelete=?", groupInfo!!.roomId, minTimestamp.toString() + "", "0")
                .order("timestamp desc").offset(index).limit(20)
                .findAsync(ChatMessage::class.java).listen(object : FindMultiCallback {
                    override fun <T> onFinish(chatMessages: List<T>) {
                        chat_srl_refresh.finishRefresh()
                        if (!chatMessages.isNullOrEmpty()) {
                            // Pages are 20 rows older than minTimestamp, newest first, starting at
                            // offset index. A short page ends paging. For example, pages of 20, 20
                            // and 7 leave index at 47 with isRequestData false.
                            if (chatMessages.size < 20) {
                                isRequestData = false
                                index += chatMessages.size
                            } else {
                                isRequestData = true
                                index += 20
                            }
                            // Older rows are appended at the end of the data list, which is the
                            // top of the reversed list.
                            chatAdapter.addAll(chatMessages as List<ChatMessage>)
                            setMessageIds(chatMessages as List<ChatMessage>)
                            chatAdapter.notifyDataSetChanged()
                        }
                    }
                })
    }

    private fun getLaterMessages() {
        val list = DataSupport.where("roomid=? and isDelete=? and timestamp > ?", groupInfo!!.roomId, 0.toString() + "", "" + maxTimestamp.toString()).order("timestamp desc").offset(loadMoreIndex)
                .limit(20).find(ChatMessage::class.java)
        chat_srl_refresh.finishRefresh()
        if (!list.isNullOrEmpty()) {
            // Same paging rule as getPreviousMessages, but for rows newer than maxTimestamp. They
            // go to index 0, the newest end.
            if (list.size < 20) {
                isRequestLoadMore = false
                loadMoreIndex += list.size
            } else {
                isRequestLoadMore = true
                loadMoreIndex += 20
            }
            chatAdapter.addAll(0, list)
            setMessageIds(list)
            chatAdapter.notifyDataSetChanged()
            scrollPositionPost()
        }
    }

    private var linearLayoutManager: WrapContentLinearLayoutManager? = null
    private var isGroupBand = false


    private fun loadAvatar() {
        PictureHelper.loadImageGroupAvatar(groupInfo?.avatar, Objects.requireNonNull<ImageView>(chatAvatar))
    }

    private fun initIntent() {
        // Only one chat screen is kept open at a time.
        MyApplication.closeSingleChatActivity()

        messageIds = HashSet()
        rxPermissions = RxPermissions(this@GroupChatActivity)
        userInfo = AppSharePre.getPersonalInfo()

        // Without a GroupInfo extra, the screen finishes at once.
        if (!intent.hasExtra("groupInfoList") || intent.getSerializableExtra("groupInfoList") == null) {
            finish()
            return
        }

        groupInfo = intent.getSerializableExtra("groupInfoList") as GroupInfo
        // ROOM_ID is global and names the open room. The event handler uses it to badge only other
        // rooms.
        ROOM_ID = groupInfo?.roomId

        sendUtils = SendUtils(groupInfo)

        isPullOfflineMessage = intent.getBooleanExtra(PULL_OFFLINE_MESSAGE, false)

    }

    /**
     * 获取群信息
     */
    private fun getGroupInfo() {

        ChatInterface.getGroupInfo(getRoomId(), object : BaseRequestCallback<GroupInfo>() {
            override fun onFailure(code: Int?, msg: String?) {
                super.onFailure(code, msg)
                code?.let {
                    // Failure code 30002 sets isGroupBand, which makes isAbandoned() true. Either
                    // way, the local member list is still loaded.
                    if (it == 30002) {
                        isGroupBand = true
                    }
                }


                if (groupInfo != null) {
                    getMemberListFromDatabase()
                }
            }

            override fun onSuccess(response: GroupInfo) {


                groupInfo = response
                if (!isFinishing) {
                    loadAvatar()
                }

                // SendUtils is rebuilt so later sends use the fresh group info, not the copy from
                // the intent.
                sendUtils = SendUtils(groupInfo)

                groupInfo?.replaceSave()
                if (groupInfo != null) {
                    getMemberListFromDatabase()
                }

            }

        })


    }

    private fun initMultiView() {
        ivMultiChatForward.setOnClickListener(MultiSelectClickListener(this))
        ivMultiChatCollection.setOnClickListener(FavoriteClickListener(this@GroupChatActivity))
        ivMultiChatDel.setOnClickListener(DeleteClickListener(this))


    }

    private fun initTitleContentListener() {
        llTitleContent?.setOnClickListener {
            if (isAbandoned()) {
                return@setOnClickListener
            }
            val intent = Intent(this@GroupChatActivity, GroupSettingActivity::class.java)
            intent.putExtra("groupInfoList", groupInfo)
            startActivityForResult(intent, 1)
        }
    }

    /**
     * Called from onStop and onBackPressed, so the draft is saved whenever the screen leaves the
     * foreground. A non-empty draft creates the conversation if needed and stores mention spans as
     * JSON. An empty draft only clears an existing conversation. Returns null when there is no
     * draft and no conversation.
     */
    private fun saveDraft(): Conversation? {
        val draft = chatInput.text.toString()
        var conversation = DataSupport.where("roomid=?", groupInfo!!.roomId).findFirst(Conversation::class.java)

        if (!TextUtils.isEmpty(draft)) {
            if (conversation == null) {
                conversation = Conversation()
                conversation.roomId = groupInfo?.roomId
                conversation.chatType = "group"
                conversation.avatar = groupInfo?.avatar
                conversation.name = groupInfo?.name
            }

            // Mentions are User spans in the input text, and they are saved so they can be rebuilt
            // from chatDraftList on the next open.
            val draftInfo = chatInput.text!!.getSpans(0, chatInput.text!!.length, User::class.java)

            if (draftInfo.isNotEmpty()) {
                conversation.setDraftJSON(JSON.toJSONString(listOf(*draftInfo)))
            }

            conversation.setToDefault("onlineMessage")
            conversation.setToDefault("msgNum")
            conversation.isAtMe = "false"
            conversation.draft = draft
            conversation.updateDraftTime()
            conversation.replaceSave()

        } else {
            if (conversation != null) {
                conversation.draft = ""
                conversation.setToDefault("onlineMessage")
                conversation.setToDefault("msgNum")
                conversation.isAtMe = "false"
                conversation.cancelDraftTime()
                conversation.setDraftJSON("")
                conversation.replaceSave()
            }
        }

        return conversation
    }


    private fun initList() {
        chat_srl_refresh.setEnableRefresh(true)
        isRequestData = true
        index = 0
        val size = chatAdapter.data.size
        // Size is read before clearing so the removal notice covers exactly the rows that were
        // shown.
        chatAdapter.data.clear()
        chatAdapter.notifyItemRangeRemoved(0, size)

        getHistoryFromDatabase(true)
        // Abandoned groups use only the local member list and skip the network.
        if (isAbandoned()) {
            getMemberListFromDatabase()
        } else {
            getMemberList()
        }

    }

    private val badgeView by lazy {
        val view: TextView? = findViewById(R.id.badgeView)
        if (view != null) {
            // Theme position 0 uses the green background. Every other theme uses the blue variant.
            if (Theme.getThemePosition() == 0) {
                view.setBackgroundResource(R.drawable.shape_chat_green_bg)
            } else {
                view.setBackgroundResource(R.drawable.shape_chat_green_bg_blue)
            }
        }

        view
    }

    protected override fun onDestroy() {
        chatAdapter.release()
        sendUtils?.onCleared()
        // Unregistering from EventBus stops callbacks arriving after the screen is gone.
        EventBus.getDefault().unregister(this)
        changeMessageModeToFailed()

        super.onDestroy()
    }

    /**
     * Sets unReadMessage to 0 for every message in the room, so the last-seen marker is not shown
     * for them on the next open.
     */
    private fun changeMessageModeToFailed() {
        val chatMessage = ChatMessage()
        chatMessage.setUnReadMessage("0")
        chatMessage.updateAll("roomid=?", getRoomId())
    }

    protected override fun onPause() {
        super.onPause()
        // An unfinished recording is ended when the screen pauses.
        llChatBar.endAudio()
    }

    protected override fun onStart() {
        super.onStart()
        chatAdapter.registerSensor()
    }

    protected override fun onStop() {
        super.onStop()
        chatAdapter.stopSensor()
        llChatBar.reset()
        SoftInputHelper.closeSoftKeyboard(this)
        // Leaving the foreground also ends recording state and saves the draft.
        saveDraft()
    }


    var loading = true
    private fun getHistoryFromDatabase(isFirst: Boolean, needRequestNetData: Boolean? = true) {
        doAsync {
            val history = groupInfo?.let {
                // The first load takes the newest messages. Later refreshes pass mesDeleteTime, so
                // messages older than the group's delete time stay hidden.
                if (isFirst)
                    MessageDao.getHistoryGroupMessage(it)
                else
                    MessageDao.getHistoryGroupMessage(it, it.mesDeleteTime)

            } ?: return@doAsync

            // On the first load with fewer than 20 local messages, more history is pulled from the
            // server. The query time is the timestamp of the oldest loaded message, which is the
            // last entry because results run newest first. With an empty history it is the current
            // time. minTimestamp is moved to the same value so pull-to-refresh pages continue from
            // there.
            if (isFirst && history.size < 20) {
                val queryTimeStamp = if (history.size > 0) history[history.size - 1].timestamp else System.currentTimeMillis()
                minTimestamp = queryTimeStamp

                // A group flagged by ChatHelper.isFirstCreateGroup has nothing older on the
                // server, so it skips the pull and shows what is stored.
                if (!ChatHelper.isFirstCreateGroup(ROOM_ID)) {

                // Setting this makes the next getGroupOfflineMessage call skip its request once,
                // so the server pull above is not followed by a second offline request.
                isPullOfflineMessage = true

                ChatHelper.pullHistoryMessage(history, groupInfo?.roomId
                        ?: return@doAsync, queryTimeStamp, 20)
                }
            }

            initEventBus()

            runOnUiThread {
                addInMessageIds(history)
                // replaceAllData swaps the whole list, so a refresh through this path reloads
                // rather than appends.
                chatAdapter.replaceAllData(history)
                chatAdapter.notifyDataSetChanged()

                if (isFirst) {

                    scrollPositionPost()

                }


                loading = false
                chat_srl_refresh.finishRefresh()
                this@GroupChatActivity.isFirst = false


                EventBus.getDefault().post(MessageEvent(PULL_OFFLINE_MESSAGE))

                // badgeCount was filled by showBadgeView during initView, before this async load
                // finished.
                findVisibleInit(badgeCount)

            }
        }
    }

    fun setMessageIds(historyMessages: List<ChatMessage>?) {
        if (historyMessages != null) {
            for (chatMessage in historyMessages) {
                if (!messageIds!!.contains(chatMessage.messageId)) {
                    messageIds!!.add(chatMessage.messageId)
                }
            }
        }

    }

    fun findVisibleInit(unreadMessages: Int) {

        // Runs 500 ms later so the list has been laid out and findLastVisibleItemPosition returns
        // a real position. The target index is lastVisible - unreadMessages + 1. For example, last
        // visible 9 with 4 unread gives index 6. When fewer items are visible than unreadMessages,
        // index 0 is used. The chosen item becomes lastVisiMessage, which the scroll listener
        // watches to hide flUnreadMessages.
        handler.postDelayed({
            val findFirstVisiItem = linearLayoutManager?.findLastVisibleItemPosition() ?: 0
            val index = if (findFirstVisiItem >= unreadMessages) {
                findFirstVisiItem - unreadMessages + 1
            } else {
                0
            }

            lastVisiMessage = chatAdapter.getItem(index)
            updateUnReadItem(index)

        }, 500)
    }

    /**
     * Does nothing without a selection. Otherwise it runs showNext in multi-select mode, clears
     * the selection and leaves multi-select.
     */
    internal fun multiItem(showNext: () -> Unit) {
        val multiSelectItems = chatAdapter.getMultiData()

        if (multiSelectItems.isNullOrEmpty()) return

        if (chatAdapter.isOpenMultiSelect) {
            showNext()
        }
        chatAdapter.getMultiData().clear()

        if (chatAdapter.isOpenMultiSelect) {
            chatAdapter.setMultiSelectOff(false)
        }
    }


    /**
     * Favoriting asks for storage permissions first and proceeds only if they are granted.
     */
    @SuppressLint("CheckResult")
    override fun addFavorite(message: ChatMessage) {
        //需要权限写操作。
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe {
                    if (it) {
                        addFavorite(arrayListOf(message))
                    }
                }
    }

    fun addFavorite(data: ArrayList<ChatMessage>) {
        showLoadingPromptView()
        ChatInterface.addChatFavorite(data, 0, object : BaseRequestCallback<FavoriteAddResponse>() {
            override fun onFailure(code: Int?, msg: String?) {
                super.onFailure(code, msg)
                // The loading prompt is dismissed on both success and failure.
                dismissPromptView()
            }

            override fun onSuccess(response: FavoriteAddResponse) {
                dismissPromptView()
            }

        })
    }


    /**
     * 只对加密群聊有用；
     */
    internal fun onlyForEncrypt(showNext: () -> Unit) {
        // Only encrypted groups ask for storage permission. A denial skips showNext, and other
        // groups run it directly.
        if (groupInfo?.isEncrypt == 1) {
            RxPermissions(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe {
                //权限处理。

                if (it) {
                    showNext()
                }
            }
        } else {
            showNext()
        }
    }

    private fun showChatMessageDialog(position: Int) {
        val message = chatAdapter.data[position] as ChatMessage

        // Only messages whose id passes StringUtils.isValidLong get a menu.
        if (!StringUtils.isValidLong(message.messageId)) return

        val isEncryptRoom = groupInfo?.isEncrypt == 1

        // The menu depends on message type, room encryption and isDisplay. Encrypted rooms drop
        // copy, favorite, forward and multi-select. Recall is offered only for one's own recent
        // messages.
        val type = message.type
        val items =
                if (type == "text") {

                    if (isDisplay(message)) {

                        if (isEncryptRoom) {
                            arrayOf(getString(R.string.delete), getString(R.string.recall))

                        } else {
                            arrayOf(getString(R.string.copy), getString(R.string.delete),
                                    getString(R.string.recall), getString(R.string.favorite), getString(R.string.forward),
                                    getString(R.string.multiSelect))

                        }

                    } else {

                        if (isEncryptRoom) {
                            arrayOf(getString(R.string.delete), getString(R.string.cancel))
                        } else {
                            arrayOf(getString(R.string.copy), getString(R.string.delete),
                                    getString(R.string.favorite), getString(R.string.forward),
                                    getString(R.string.multiSelect))
                        }

                    }


                } else if (type == MessageType.COLLECTION.type || type == "article") {
                    if (isDisplay(message)) {
                        if (isEncryptRoom) {
                            arrayOf(
                                    getString(R.string.delete),
                                    getString(R.string.recall))
                        } else {
                            arrayOf(
                                    getString(R.string.delete),
                                    getString(R.string.recall), getString(R.string.favorite), getString(R.string.forward),
                                    getString(R.string.multiSelect))
                        }
                    } else {
                        if (isEncryptRoom) {
                            arrayOf(
                                    getString(R.string.delete),
                                    getString(R.string.cancel))
                        } else {
                            arrayOf(
                                    getString(R.string.delete),
                                    getString(R.string.favorite), getString(R.string.forward),
                                    getString(R.string.multiSelect))
                        }

                    }

                } else if (type == "video") {
                    if (isDisplay(message)) {
                        if (isEncryptRoom) {
                            arrayOf(getString(R.string.slient_play), getString(R.string.recall), getString(R.string.delete))

                        } else {
                            arrayOf(getString(R.string.slient_play), getString(R.string.forward),
                                    getString(R.string.favorite), getString(R.string.delete),
                                    getString(R.string.recall), getString(R.string.multiSelect))

                        }

                    } else {
                        if (isEncryptRoom) {
                            arrayOf(getString(R.string.slient_play), getString(R.string.delete))

                        } else {
                            arrayOf(getString(R.string.slient_play), getString(R.string.forward),
                                    getString(R.string.favorite), getString(R.string.delete),
                                    getString(R.string.multiSelect))

                        }

                    }

                } else if (type == MessageType.AUDIO.type) {
                    if (isDisplay(message)) {
                        if (isEncryptRoom) {
                            arrayOf(getString(R.string.recall), getString(R.string.delete))

                        } else {
                            arrayOf(getString(R.string.recall),
                                    getString(R.string.forward), getString(R.string.favorite), getString(R.string.delete),
                                    getString(R.string.multiSelect))

                        }

                    } else {
                        if (isEncryptRoom) {
                            arrayOf(getString(R.string.delete), getString(R.string.cancel))

                        } else {
                            arrayOf(
                                    getString(R.string.forward),
                                    getString(R.string.favorite), getString(R.string.delete),
                                    getString(R.string.multiSelect))

                        }

                    }

                } else if (type == MessageType.IMAGE.type || type == MessageType.LOCATION.type ||
                        type == MessageType.AUDIO.type || type == MessageType.FILE.type) {
                    if (isDisplay(message)) {
                        if (isEncryptRoom) {
                            arrayOf(getString(R.string.recall), getString(R.string.delete))
                        } else {
                            arrayOf(getString(R.string.recall),
                                    getString(R.string.forward), getString(R.string.favorite),
                                    getString(R.string.delete), getString(R.string.multiSelect))
                        }

                    } else {
                        if (isEncryptRoom) {
                            arrayOf(getString(R.string.delete), getString(R.string.cancel))
                        } else {
                            arrayOf(
                                    getString(R.string.forward), getString(R.string.favorite),
                                    getString(R.string.delete), getString(R.string.multiSelect))

                        }
                    }


                } else if (type == "rtc_video" || type == "rtc_audio") {
                    arrayOf(getString(R.string.delete), getString(R.string.cancel))
                } else {
                    if (isDisplay(message)) {
                        if (isEncryptRoom) {
                            arrayOf(getString(R.string.recall),
                                    getString(R.string.delete))
                        } else {
                            arrayOf(getString(R.string.recall), getString(R.string.forward),
                                    getString(R.string.delete), getString(R.string.multiSelect))

                        }

                    } else {

                        if (isEncryptRoom) {
                            arrayOf(getString(R.string.delete), getString(R.string.cancel))

                        } else {
                            arrayOf(getString(R.string.forward), getString(R.string.delete),
                                    getString(R.string.multiSelect))
                        }

                    }
                }


        // MessageMenuListener matches the chosen label text, not its index. A label without a
        // branch there, such as cancel, just closes the dialog.
        alertDialog = DialogHelper.showItemsChooseDialog(this, items,
                MessageMenuListener(items, position, message, ""))

        alertDialog?.show()

        // For images, QR decoding starts after the menu is shown. It uses local_path, then
        // image_path, and otherwise an empty path.
        if (message.type == "image") {
            QrCode.decodeQRCode(
                    if (message.local_path.isNullOrEmpty()) {
                        if (message.image_path.isNullOrEmpty()) ""
                        else message.image_path
                    } else message.local_path

            ).addListener(
                    ChatMessageDialogListener(this, message, isEncryptRoom, position))

        }


    }

    internal fun updateUnReadItem(pos: Int) {
        chatAdapter.notifyItemChanged(pos)
        // Refreshes item pos and items 0 to pos-1. For example, pos 6 updates item 6 and items 0
        // to 5.
        chatAdapter.notifyItemRangeChanged(0, pos - 0)
        scrollPositionPost()
    }

    private fun isAbandoned(): Boolean {
        // Each of these counts as abandoned: own membership marked deleted, group status 1, or the
        // failure code that set isGroupBand.
        if (myMember != null) {
            Log.e("GroupMemberOper", "群查看：" + myMember?.delFlag)

            if (myMember?.delFlag == "true") {
                return true
            }

        }
        if (groupInfo != null && groupInfo?.status == 1) {
            return true
        }

        if (isGroupBand) return true

        return false
    }


    private var badgeCount = 0

    /**
     * 显示未读数
     *
     * @param isFirst 是否是首次打开
     */
    private fun showBadgeView(isFirst: Boolean = false) {

        // Requires groupInfo with a roomId. This counts unread messages outside this room.
        val unReadNum = MessageHelper.getUnReadNumOutSide(groupInfo?.roomId!!)
        badgeCount = unReadNum

        // Counts above 99 show as "99+", and a count of 0 hides the badge.
        val text = if (unReadNum > 99) "99+" else unReadNum.toString()

        runOnUiThread {
            badgeView?.let {
                it.visibility = if (text != "0") View.VISIBLE else View.GONE
                it.text = text
            }

        }

    }

    private fun actionBackUp() {

        // Back order: close an attached input panel, then the keyboard, then leave the screen.
        if (rootLinearLayout?.currentInput != null) {
            rootLinearLayout.hideAttachedInput(true)
            llChatBar.collapse()
            return
        }

        if (softInputOpen) {
            SoftInputHelper.closeSoftKeyboard(chatInput)
            return
        }


        onBackPressed()
    }

    private fun atPerson(id: String, name: String, skipDelete: Boolean = false) {
        val text = chatInput.text
        try {
            if (!skipDelete) {
                // Removes the character just before the cursor, normally the typed "@". If the
                // cursor is at 0, the start becomes -1 and the call throws. The exception is
                // caught and printed, and no mention is appended.
                text!!.delete(chatInput.selectionEnd - 1, chatInput.selectionEnd)
            }
            // The trailing space after the name separates the mention span from further typing.
            val user = User(id, "$name ")
            (chatInput.text as SpannableStringBuilder?)!!.append(Weibo.newSpannable(user))
            // Reopens the keyboard after 200 ms, once focus returns from the picker.
            handler.postDelayed({ SoftInputHelper.openSoftKeyboard(chatInput) }, 200)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onBackPressed() {

        // Back first leaves multi-select, then closes the member drawer, and only then saves the
        // draft and leaves.
        if ((chatAdapter != null) && chatAdapter.isOpenMultiSelect) {
            chatAdapter.setMultiSelectOff(false)
            return
        }

        if (drawerLayout.isDrawerOpen(Gravity.END)) {
            drawerLayout.closeDrawer(Gravity.END)
            return
        }

        // The conversation is returned to the caller only when one exists.
        val conversation = saveDraft()
        if (conversation != null) {
            setResult(Activity.RESULT_OK, Intent().putExtra("result", conversation))
        }

        super.onBackPressed()

    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A result without data only restores the keyboard. Unread counters are cleared only when
        // data is present.
        if (data == null) {
            showKeyBoard()
            return
        }

        clearUnreadMessage()

        // Both crypto-room checks drop picked media and documents silently.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            if (sendUtils?.isCryptoRoom() == true) {
                return
            }
            val mSelected = Matisse.obtainItemResult(data)
            sendUtils?.createFileMessage(mSelected)
        } else if (requestCode == 1 && resultCode == 1) {
            val tmpGroupInfo = data.getSerializableExtra("groupInfoList") as GroupInfo

            groupInfo?.isTop = tmpGroupInfo.isTop
            groupInfo!!.avatar = tmpGroupInfo.avatar
            groupInfo!!.owner = tmpGroupInfo.owner

            loadAvatar()
            getMemberList()
            setTitleContent()

            if (data.getBooleanExtra("is_clear_record", false) && tmpGroupInfo.isEncryptGroup == 1) {
                initList()
            }

        } else if (requestCode == 1) {
            val tmpGroupInfo = data.getSerializableExtra("groupInfoList") as GroupInfo

            groupInfo?.isTop = tmpGroupInfo.isTop
            groupInfo?.avatar = tmpGroupInfo.avatar
            groupInfo?.owner = tmpGroupInfo.owner

            loadAvatar()
            setTitleContent()
            setRightDrawable()
        } else if (requestCode == PICK_DOCUMENT && resultCode == Activity.RESULT_OK) {

            if (sendUtils?.isCryptoRoom() == true) {
                return
            }
            val result = data.getParcelableExtra<FileRecentInfo>("result")
            if (result != null) {
                sendUtils?.createFileSendMessage(result)
            }

        } else if (requestCode == 3 && resultCode == 1) {
            getMemberListFromDatabase()
        } else if (requestCode == 77 && resultCode == 66) {


            // A mention picked from the member list replaces the typed "@" character before the
            // cursor.
            atPerson(
                    data.getStringExtra("id")
                            ?: "",
                    data.getStringExtra("name")
                            ?: "")
        } else if (requestCode == 2) {
            val encryptGroupInfo = data.getSerializableExtra("groupInfoList") as GroupInfo?
            val isClear = data.getBooleanExtra("is_clear_record", false)
            if (encryptGroupInfo != null && encryptGroupInfo.isEncryptGroup == 1 && isClear) {
                initList()
            }
        }
    }

    private fun setRightDrawable() {
        bellDrawable = if (ToggleHelper.isMute(groupInfo?.roomId)) {
            getDrawable(R.drawable.ic_bell_12dp)
        } else {
            null
        }

        // setCompoundDrawables draws nothing unless bounds are set, so the bell gets its minimum
        // size as bounds.
        bellDrawable?.apply {
            bounds = Rect(0, 0, bellDrawable?.minimumWidth ?: 0, bellDrawable?.minimumHeight
                    ?: 0)
        }

        setTitleDrawable()

    }

    private fun setTitleContent() {
        // The name is shortened through dealEllipsisStr with 6 before the count is added. For
        // example, 12 members shows "name(12)". An abandoned group shows (0), and an unknown count
        // shows no bracket.
        val content = if (groupInfo?.memberCount ?: 0 > 0) {
            if (!isAbandoned())
                StringUtils.dealEllipsisStr(groupInfo?.name, 6) + "(" + groupInfo!!.memberCount + ")" else
                StringUtils.dealEllipsisStr(groupInfo?.name, 6) + "(" + 0 + ")"
        } else {
            StringUtils.dealEllipsisStr(groupInfo?.name, 6)
        }

        titleContent?.text = content

    }

    private fun setTitleDrawable() {
        titleContent?.setCompoundDrawables(null, null, bellDrawable, null)
    }

    private var lastVisiMessage: ChatMessage? = null

    private fun initInputItem() {
        // A group with status 1 never shows the input bar.
        if (groupInfo != null && groupInfo?.status == 1) {
            llChatBar.visibility = View.GONE
        }
        llChatBar.initEmoji(this, mapView, rootLinearLayout)
        llChatBar.setChatMore(GroupChatMoreClickListener(this))

        updateInputLayout()

        llChatBar.setFinishRecorderCallBack(object : AudioRecorderButton.AudioFinishRecorderCallBack {
            override fun onFinish(seconds: Float, filePath: String, measureInfo: MutableList<Double>, isNoSend: Boolean) {
                // Voice recordings in crypto rooms are discarded without sending.
                if (sendUtils?.isCryptoRoom() == true) {
                    //加密群语音处理
                    return

                }
                val file = ChatHelper.createFileMessage(File(filePath), getRoomId(), null, seconds.toLong())
                file.measureInfo = GsonHelper.toJson(measureInfo)
                file.replaceSave()
                file.setNoSend(isNoSend)
                sendUtils?.sendMessageThree(MessageType.AUDIO, file)

            }
        })

        llChatBar.setInputBarListener(InputBarCallback(this))
        chatInput.addTextChangedListener(InputTextWatcher(llChatBar, this))

        Weibo.init(chatInput)

        chatInput.inputType = InputType.TYPE_TEXT_FLAG_MULTI_LINE
        chatInput.setSingleLine(false)
        chatInput.maxLines = 3

        val text = intent.getStringExtra("chatDraft")
        // A mention id list rebuilds the draft with mention spans. Otherwise the plain draft text
        // is restored and focused.
        val userIdsExtra = intent.getSerializableExtra("chatDraftList") as ArrayList<*>?


        if (userIdsExtra != null) {
            (chatInput.text as SpannableStringBuilder?)!!.append(StringUtils.getSSBFromString(text, userIdsExtra as ArrayList<String>))
        } else if (!TextUtils.isEmpty(text)) {
            chatInput.setText(text)
            chatInput.requestFocus()
        }
        chatInput.setOnKeyListener { view, keyCode, event ->
            var isDelClicked = false
            // Only a DEL key-down goes to KeyCodeDeleteHelper. Returning true consumes the key.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    isDelClicked = KeyCodeDeleteHelper.onDelDown(chatInput.text!!)
                    isDelClicked
                } else {
                    false
                }
            } else {
                false
            }
        }
        KeyboardUtil(this).setOnKeyboardChangeListener(object : KeyboardUtil.KeyboardChangeListener {

            override fun onKeyboardShow(height: Int) {
                softInputOpen = true
                // When the keyboard opens, the list jumps to the newest message unless index 0 is
                // already the first visible.
                if (linearLayoutManager?.findFirstVisibleItemPosition() != 0) {
                    scrollPositionPost()
                }
            }

            override fun onKeyboardHide() {
                softInputOpen = false
                // The emoji button is reset only when no attached input panel is open.
                if (rootLinearLayout?.currentInput == null) {
                    llChatBar.emojiNormal()
                }
            }
        })
        llChatBar.expand()

    }

    override fun isNormal(): Boolean {
        return true
    }

    private fun initDrawerLayout() {
        val titleContent2 = titleContent2
        titleContent2?.text = getString(R.string.group_member)
        titleContent2?.alpha = 0f

        val searchIcon = searchIcon!!
        searchIcon.alpha = 0f
        setSearchIconVisibility(false)
        val rightImage = rightImage
        if (rightImage != null) {
            // A transparent scrim keeps the chat visible beside the open drawer.
            findViewById<DrawerLayout>(R.id.drawerLayout)?.setScrimColor(Color.TRANSPARENT)
            findViewById<DrawerLayout>(R.id.drawerLayout)?.addDrawerListener(object : DrawerLayout.DrawerListener {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    val inVisSlideOffset = 1f - slideOffset

                    chatAvatar?.alpha = inVisSlideOffset
                    titleContent?.alpha = inVisSlideOffset
                    titleContent2?.alpha = slideOffset
                    ivCryptoIcon?.alpha = inVisSlideOffset


                    if (slideOffset > 0) {
                        setSearchIconVisibility(true)
                    } else if (slideOffset == 0f) {
                        setSearchIconVisibility(false)
                    }

                    // When fully open, the title no longer opens settings and the right image is
                    // hidden.
                    if (inVisSlideOffset == 0f) {
                        llTitleContent?.isEnabled = false
                        rightImage.visibility = View.GONE
                    } else {
                        llTitleContent?.isEnabled = true
                        initTitleContentListener()
                        rightImage.visibility = View.VISIBLE
                    }

                    rightImage.alpha = inVisSlideOffset

                    searchIcon.alpha = slideOffset

                    // slideOffset runs from 0 (closed) to 1 (open). The whole content view is
                    // shifted left by the drawer width times the offset. For example, a 300 px
                    // drawer at 0.5 moves it 150 px. The chat title fades out as the member title
                    // and search icon fade in.
                    val moveX = drawerView.width * slideOffset
                    (findViewById<CoordinatorLayout>(R.id.rootView) as ViewGroup).translationX = -moveX
                }

                override fun onDrawerStateChanged(newState: Int) {
                }

                override fun onDrawerClosed(drawerView: View) {


                }

                override fun onDrawerOpened(drawerView: View) {
                    hideSoftKeyBoard()
                }
            })

            rightImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (chatAdapter.isOpenMultiSelect) return
                    // Clicks are ignored while the image is fully faded, during the drawer slide.
                    if (rightImage?.alpha == 0f) return

                    hideSoftKeyBoard()

                    if (isAbandoned()) {
                        return
                    }

                    findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(Gravity.END)
                }
            })

            searchIcon.setOnClickListener {
                if (chatAdapter.isOpenMultiSelect) return@setOnClickListener
                // Search opens only when the drawer is fully open (alpha exactly 1).
                if (searchIcon.alpha == 1f)
                    GroupSheetMemberActivity.start(this)
            }
        }
    }

    override fun getSupportActionBar(): ActionBar? = null

    internal fun initEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun updateInputLayout() {
        llChatBar?.let {
            val groupInfo = GroupDao.getGroupInfo(this.groupInfo?.roomId ?: "")

            val groupSelfMember = GroupMemberDao.getGroupSelfMember(this.groupInfo?.roomId ?: "", userInfo?.id ?: "")

            // A muted member gets no input. A group-wide mute blocks only members with adminType
            // 0. These lookups read the database on the calling thread.
            if (groupSelfMember?.isForbidSpeakFlag == true) {
                //自己被禁言
                it.showNoInputLayout()
            } else {
                if (groupInfo?.isForbidSpeakFlag == true) {
                    //全群禁言
                    if (groupSelfMember?.adminType == 0) {
                        //普通成员
                        it.showNoInputLayout()
                    } else {
                        //管理员
                        it.showInputLayout()
                    }

                } else {
                    //全群开放
                    it.showInputLayout()
                }
            }


        }
    }

    /**
     * MAIN mode delivers events on the main thread, so the adapter data and id set change there
     * together with their notify calls.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        val target = messageEvent.target
        val behavior = messageEvent.behavior

        if (target == "chatActivity" && behavior != null) {
            if (behavior == "updateMessage") {
                val chatMessage = messageEvent.chatMessage

                // This badge update covers only rooms other than ROOM_ID, the room currently open.
                if (chatMessage.roomid != ROOM_ID && chatMessage.route != SystemPushStatus.syncMySend.type && chatMessage.sender != userInfo?.id) {

                    if (RoomSettingHelper.getRoomSetting(chatMessage.roomid)?.isShield != true) {
                        showBadgeView()
                    }
                }
            } else if (behavior == "connect_state") {
                handler.post {
                    // A no-network state shows a blocking dialog, and any other state cancels it.
                    if (messageEvent.type == ConnectState.NO_NETWORK.type) {
                        dialog = DialogHelper.showSimpleDialog(this, getString(R.string.network_not_available_tip), DismissDialogListener, false)
                    } else {
                        dialog?.cancel()
                    }
                }
            }

        }

        if (target == "GroupChatActivity") {

            when (behavior) {
                "updateOfflineMessage" -> {
                    val newsVisId = messageEvent.roomId
                    val num = messageEvent.num

                    if (newsVisId != groupInfo!!.roomId) return

                    // Reloads the newest index + num messages in one query and makes that the new
                    // paging offset. For example, 40 loaded plus 5 offline gives one query of 45
                    // rows, and index becomes 45. When num is 0, nothing is reloaded.
                    val tmp = index + num
                    if (num == 0) return

                    index = 0

                    val list = DataSupport.where("roomid=? and isDelete=?", groupInfo?.roomId, 0.toString() + "").order("timestamp desc").offset(index).limit(tmp)
                            .find(ChatMessage::class.java)

                    handler.post {
                        chat_srl_refresh.finishRefresh()
                        index = tmp
                        chatAdapter.data.clear()
                        chatAdapter.addAll(list)

                        setMessageIds(list)

                        chatAdapter.notifyDataSetChanged()
                        chatAdapter.putMultiWhenNewsCome(null)

                        scrollPosition()
                    }

                }
                "otherAlertGroupName" -> {
                    val roomId = messageEvent.roomId
                    val groupName = messageEvent.groupName
                    if (groupInfo!!.roomId == roomId) {
                        groupInfo!!.setName(groupName)
                        handler.post {
                            setTitleContent()
                        }
                    }
                }
                "alertGroupName" -> {
                    val roomId = messageEvent.roomId
                    val groupName = messageEvent.groupName
                    if (groupInfo!!.roomId == roomId) {
                        groupInfo!!.setName(groupName)
                        handler.post {
                            setTitleContent()
                        }
                    }
                }
                "updateChatMessage" -> {
                    val newsMessage = messageEvent.chatMessage
                    if (newsMessage.roomid == groupInfo!!.roomId) {
                        if (newsMessage.type == MessageType.DELETE.type) {
                            if (ChatHelper.getChatMessage(chatAdapter.data, newsMessage) != null) {
                                handler.post {
                                    MyApplication.getInstance().notifier.messagePlay()
                                    val position = chatAdapter.data.indexOf(newsMessage)

                                    if (position != -1) {
                                        chatAdapter.data.removeAt(position)
                                        chatAdapter.notifyItemRemoved(position)
                                        chatAdapter.putMultiWhenNewsCome(newsMessage)
                                    }

                                    scrollBottom(newsMessage)
                                }
                            }
                            return
                        }

                        if (newsMessage.sender == userInfo?.id) {


                            val chatMessage = ChatHelper.getChatMessage(chatAdapter.data, newsMessage)
                            if (chatMessage != null) {
                                handler.post {
                                    MyApplication.getInstance().notifier.messagePlay()
                                    if (!messageEvent.isReSend) {
                                        chatAdapter.notifyItem(chatMessage)
                                        chatAdapter.putMultiWhenNewsCome(chatMessage)
                                    } else {
                                        chatMessage.messageId = newsMessage.messageId
                                        chatAdapter.notifyAdd(chatMessage)
                                        chatAdapter.putMultiWhenNewsCome(chatMessage)
                                    }
                                    scrollBottom(newsMessage)
                                }
                            }
                        } else {
                            handler.post {
                                if (!messageEvent.isReSend) {
                                    chatAdapter.notifyItem(newsMessage)
                                    chatAdapter.putMultiWhenNewsCome(newsMessage)
                                } else {
                                    chatAdapter.notifyAdd(newsMessage)
                                    chatAdapter.putMultiWhenNewsCome(newsMessage)
                                }
                                scrollBottom(newsMessage)
                            }

                        }
                    }
                }
                "updateMessage" -> {
                    val message = messageEvent.chatMessage

                    //对应会话。
                    if (message.roomid == groupInfo!!.roomId) {
                        Log.d("groupChat", "messageIds size:" + this.messageIds?.size)
                        // A resent system message is ignored here.
                        if ((message.type == MessageType.SYSTEM.type && message.isReSend)) {
                            return
                        }

                        if (message.type == MessageType.DELETE.type) {
                            // Deletion matches by messageId, not list equality, so the last
                            // matching index wins.
                            var position = -1
                            (chatAdapter.data as List<ChatMessage>).forEachIndexed { index, chatMessage ->
                                if (chatMessage.messageId == message.messageId) {
                                    position = index
                                }
                            }

                            if (position != -1) {
                                handler.post {
                                    chatAdapter.data.removeAt(position)

                                    chatAdapter.notifyItemRemoved(position)

                                    chatAdapter.putMultiWhenNewsCome(message)
                                }
                            }

                            return
                        }

                        //去重处理。
                        if (!messageIds!!.contains(message.messageId)
                                && !messageIds!!.contains(message.backId)) {
                            // Reached only when neither messageId nor backId has been seen. This
                            // keeps a message from being inserted twice when it arrives under both
                            // ids. The new id is recorded before insertion.
                            messageIds!!.add(message.messageId)


                            val size = chatAdapter.data.size
                            message.setDescrpiton(DataUtils.formatTimeBase(message.timestamp))
                            chatAdapter.data.add(0, message)

                            // size is the count before the insert, so when size > 0 the previous
                            // newest message sits at index 1. The time header is shown on the new
                            // item only if ChatHelper.isDisplayTime accepts the gap between the
                            // two timestamps. The first message in an empty list always shows its
                            // time.
                            if (size > 0) {
                                val firstItemTime = chatAdapter.data[0]
                                val secondItemTime = chatAdapter.data[1]
                                if (ChatHelper.isDisplayTime(secondItemTime.timestamp, firstItemTime.timestamp)) {
                                    firstItemTime.setDisplayTime(true)
                                }
                            } else {
                                message.setDisplayTime(true)
                            }

                            // index tracks how many rows are loaded. Setting it to the list size
                            // makes the next older page start after everything already shown,
                            // including this new message.
                            index = chatAdapter.data.size

                            run {
                                chatAdapter.notifyItemInserted(0)
                                chatAdapter.notifyItemRangeChanged(0, chatAdapter.data.size)
                                chatAdapter.putMultiWhenNewsCome(message)
                                scrollBottom(message)
                            }

                            return
                        }

                        if (message.type == MessageType.WITHDRAW.type) {
                            val data = chatAdapter.data
                            val index = data.indexOf(message)
                            if (index != -1) {
                                handler.post {
                                    data[index] = message
                                    chatAdapter.notifyItemChanged(index)
                                    chatAdapter.putMultiWhenNewsCome(message)
                                }
                            }
                        }

                    } else {
                        // Messages for other rooms only raise the badge. Own sends, synced own
                        // sends, room "100008" and shielded rooms are excluded.
                        if (messageEvent.chatMessage.route != SystemPushStatus.syncMySend.type && messageEvent.chatMessage.roomid != "100008" && messageEvent.chatMessage.sender != userInfo?.id) {
                            if (RoomSettingHelper.getRoomSetting(messageEvent.chatMessage.roomid)?.isShield == true) {
                                return
                            }

                            showBadgeView()

                        }
                    }
                }
                "disband_group" -> {
                    // A disband replaces the whole list with the single disband message. It sets
                    // status 1, which makes isAbandoned() true, and hides the input bar.
                    val groupMessage = messageEvent.chatMessage
                    if (groupMessage?.roomid == groupInfo?.roomId) {
                        index = 0
                        chatAdapter.data.clear()
                        groupMessage.setDescrpiton(DataUtils.formatTimeBase(groupMessage.timestamp))
                        groupMessage.setDisplayTime(true)

                        chatAdapter.data.add(groupMessage)

                        groupInfo?.setStatus(1)
                        handler.post {
                            chatAdapter.notifyDataSetChanged()
                            llChatBar.visibility = View.GONE
                        }

                    }

                }
                "deleteMember" -> {
                    if (messageEvent.isIncludeMe) {
                        // Requires myMember to be loaded. Marking it deleted makes isAbandoned()
                        // true before the member list reloads.
                        myMember!!.setDelFlag("true")
                        getMemberListFromDatabase()
                    } else {
                        getMemberListFromDatabase()
                    }
                }
                "addNewMember" -> {
                    if (messageEvent.isIncludeMe) {
                        myMember!!.setDelFlag("false")
                    }
                    getMemberList()
                }
                "memberLeave" -> {
                }
                "clearGroupRecoder" -> {
                    index = 0
                    isRequestData = true

                    // Clearing runs 200 ms later and resets paging, so the next refresh starts
                    // from offset 0.
                    handler.postDelayed({
                        flUnreadMessages.visibility = View.GONE
                        chatAdapter.clearData()
                    }, 200)


                }
                "updateGroupManager" -> {
                    val dao = GroupDao

                    // Returns from the handler when the open group has no roomId.
                    dao.getGroupInfo(groupInfo?.roomId ?: return)?.let {
                        this.groupInfo = it
                        sheetMemberAdapter.groupInfo = groupInfo
                    }

                    handler.post {
                        setTitleContent()
                        sheetMemberAdapter.notifyDataSetChanged()
                    }
                }
                "updateSilenced" -> {
                    handler.post { updateInputLayout() }

                }
                "updateMember" -> {
                    getMemberListFromDatabase()
                }
                "updateMessageList" -> {
                    val list = messageEvent.messages
                    if (list.size > 0) {
                        val groupMessageModel = list[0]
                        if (groupMessageModel.roomid == groupInfo!!.roomId) {
                            // In history mode (type 2), pushed lists are dropped while a load-more
                            // of later messages is in progress.
                            if (type != 1 && type == 2) {
                                if (isRequestLoadMore) {
                                    return
                                }
                            }

                            chatAdapter.addAll(0, list)
                            setMessageIds(list)

                            run {

                                chatAdapter.notifyDataSetChanged()
                                chatAdapter.putMultiWhenNewsCome(null)
                                scrollPosition()
                            }
                        }
                    }
                }
                "download_progress" -> {

                    val message = messageEvent.chatMessage
                    if (message.roomid == groupInfo?.roomId) {
                        val index = chatAdapter.data.indexOf(message)
                        Log.e(TAG, index.toString() + "\n" + messageEvent.progress)
                        if (index == -1) return

                        // Only rows currently on screen have a view. Progress for off-screen rows
                        // is dropped, and the adapter shows state when they rebind.
                        val view = chatRecyclerView.layoutManager?.findViewByPosition(index)

                        val messageType = message.type
                        if (messageType == MessageType.AUDIO.type) {

                            view?.findViewById<ImageView>(R.id.ivDelete)
                                    ?.post(ImageProgressUpdater(view?.findViewById(R.id.ivDelete), messageEvent, view?.findViewById(com.rendara.bluebean.R.id.ivPlay)))
                        } else if (messageType == MessageType.IMAGE.type || messageType == MessageType.VIDEO.type) {

                            val thumbnailView = view?.findViewById<ThumbnailView>(R.id.thumbnailView)
                            thumbnailView?.post(ThumbnailProgressUpdater(thumbnailView, messageEvent))
                        } else if (messageType == MessageType.FILE.type) {
                            Log.e("onProgress", messageEvent.progress.toFloat().toString())

                            val thumbnailView = view?.findViewById<FileThumbnailView>(R.id.thumbnailView)
                            thumbnailView?.post(FileProgressUpdater(thumbnailView, messageEvent))
                        }


                    }

                }
            }
        }

    }

    fun updateMemberList(memberList: List<GroupMember>?) {

        if (memberList.isNullOrEmpty()) return

        doAsync {
            // All stored members of this room are deleted before the fresh list is written, so
            // removed members do not linger. An empty list leaves storage untouched.
            DataSupport.deleteAll(GroupMember::class.java, "roomId=?", getRoomId())
            memberList.forEach { groupMember ->
                groupMember.replaceSave()
            }

            // For a newly created group, userIds is taken from the launch intent.
            if ((intent?.getBooleanExtra(GROUP_CREATE_KEY, false) == true)) {
                groupInfo!!.userIds = intent?.getStringArrayListExtra(USER_IDS_KEY)
            }

            getMemberListFromDatabase()

        }

    }

    private fun getMemberList() {
        com.lzy.okgo.OkGo.get<String>("https://api.example/group_netty/getGroupMember")
                .params("roomId", groupInfo!!.roomId)
                .execute(object : com.lzy.okgo.callback.StringCallback() {
                    override fun onError(response: com.lzy.okgo.model.Response<String>) {
                        getMemberListFromDatabase()
                    }

                    override fun onSuccess(response: com.lzy.okgo.model.Response<String>) {
                        val jsonObject = JSON.parseObject(response.body())
                        // Only status 200 is parsed. A non-200 status or a parse error leaves the
                        // member list unchanged, while a network error or an empty list falls back
                        // to the local database.
                        if (jsonObject.getIntValue("status") == 200) {
                            try {
                                val members = JSON.parseArray(jsonObject.getString("data"), GroupMember::class.java)

                                chatAdapter.setMemberList(members)

                                if (members.size > 0) {
                                    updateMemberList(members)
                                } else {
                                    getMemberListFromDatabase()
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                            }

                        }
                    }
                })
    }

    /**
     * This is the delayed variant of scrollPositionPost. The 300 ms wait lets a bulk
     * notifyDataSetChanged lay out before the jump. It asserts linearLayoutManager is non-null
     * when the delay fires.
     */
    public fun scrollPosition() {
        handler.postDelayed({
            linearLayoutManager!!.scrollToPosition(0)
        }, 300)
    }

    /**
     * Jumps immediately to index 0, the newest message at the bottom, because the layout is
     * reversed.
     */
    internal fun scrollPositionPost() {
        linearLayoutManager?.scrollToPosition(0)
    }

    private fun scrollBottom(newsMessage: ChatMessage) {

        // New messages scroll the view only if it was already at the bottom or the message is
        // one's own. Otherwise the reader's position is kept.
        if (ViewUtil.isVisBottom(chatRecyclerView)) {
            scrollPositionPost()
            return
        }

        //自己是发送的也更新列表。
        if (newsMessage.sender == userInfo?.id) {
            scrollPositionPost()
            return
        }


    }

    override fun showDeleteDialog(position: Int, chatMessage: ChatMessage) {
        // The group owner chooses between item 0, which sends a DELETE message to the group, and
        // item 1, which deletes only locally. Everyone else always deletes locally.
        if (groupInfo != null && groupInfo!!.isOwner(userInfo?.id)) {
            val strings = resources.getStringArray(R.array.delete_message)
            DialogHelper.showItemsChooseDialog(this, strings, DialogInterface.OnClickListener { dialog, which ->
                if (which == 0) {
                    sendDeleteMessage(chatMessage)
                } else if (which == 1) {
                    chatAdapter.data.indexOf(chatMessage).let { if (it != -1) deleteMessage(it) }
                }
            }).show()
        } else {
            deleteMessage(position)
        }
    }

    override fun showDownloadDialog(message: ChatMessage, it: String, isForward: Boolean) {
        DownloadDialog.newInstance(message, it, isForward).show(supportFragmentManager, "")
    }

    override fun showMultiMenu(isShow: Boolean) {
        // Multi-select replaces the chat bar with the multi-select bar and closes the keyboard
        // first.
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

    override fun unReadMessageVisibility(): Boolean {
        return isReadMessage
    }

    public override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            // Records the last touch-down point in screen coordinates and clears any selection.
            point.x = ev.rawX.toInt()
            point.y = ev.rawY.toInt()
            chatAdapter.clearSelectAll()
        }
        return super.dispatchTouchEvent(ev)
    }

    public override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is fully handled here. The return value false follows onBackPressed.
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
            false
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onLoadMore(chat_srl_refresh: RefreshLayout) {

        // isRequestLoadMore starts false and is set only inside getLaterMessages.
        if (isRequestLoadMore) {
            getLaterMessages()
        } else {
            chat_srl_refresh.finishLoadMore()
        }
    }

    override fun onRefresh(chat_srl_refresh: RefreshLayout) {

        if (isRequestData) {
            // Search (1) and history (2) modes page by timestamp from minTimestamp. Normal mode
            // reloads through getHistoryFromDatabase.
            when (type) {
                1 -> {
                    getPreviousMessages()
                }
                2 -> {
                    getPreviousMessages()
                }
                else -> {
                    loading = false
                    getHistoryFromDatabase(false)
                }
            }

        } else {
            chat_srl_refresh.finishRefresh()
        }
    }

    inner class MessageMenuListener(private val items: Array<String>, private val position: Int,
                                    val message: ChatMessage,
                                    val scanResult: String)
        : DialogInterface.OnClickListener {
        public override fun onClick(dialog: DialogInterface, which: Int) {
            // Branches compare localized strings, so a label added to the menu must also be
            // handled here.
            when (items[which]) {
                getString(R.string.copy) -> {
                    //复制文字信息
                    val message = (chatAdapter.data[position])
                    copy(message.content)
                }
                getString(R.string.forward) -> {
                   ChatHelper.checkFileDownload(message, ForwardMessageAction(this@GroupChatActivity),
                           DownloadDialogAction(this@GroupChatActivity, message), NoOpMessageAction)
                }
                getString(R.string.delete) -> {
                    showDeleteDialog(position, message)

                }
                getString(R.string.slient_play) -> {
                    // The current position is looked up again because the list may have shifted
                    // since the menu opened. thumbnailView stays null if the row is off screen.
                    val position = chatAdapter.data.indexOf(message)

                    var thumbnailView: ImageView? = null
                    if (position != -1) {
                        val findViewByPosition = linearLayoutManager?.findViewByPosition(position)
                        if (findViewByPosition != null) {
                            thumbnailView = findViewByPosition.findViewById(com.rendara.bluebean.R.id.ivVideoFrame)
                        }

                    }

                    PreviewActivity.start(this@GroupChatActivity, message.messageId, thumbnailView, true)
                }
                getString(R.string.recall) -> {
                    DialogHelper.showSimpleDialog(this@GroupChatActivity, getString(R.string.sure_withdraw), DialogInterface.OnClickListener { dialog, _ ->
                        dialog.dismiss()
                        sendWithdrawMessage(message)
                    })!!.show()
                }
                getString(R.string.favorite) -> {
                    addFavorite(message)

                }
                getString(R.string.multiSelect) -> {

                    chatAdapter.setMultiSelectOff(true)
                }
                getString(R.string.scan_qr_coed_in_image) -> {
                    Router.decodeQRCodeStart(this@GroupChatActivity, scanResult)
                }
            }
            dialog.dismiss()
        }


    }

    internal fun isDisplay(chatMessage: ChatMessage): Boolean {
        // True only for the current user's own messages whose timestamp
        // ChatHelper.isDisplayWithDraw still accepts.
        return ChatHelper.isDisplayWithDraw(chatMessage.timestamp) && chatMessage.sender == userInfo?.id
    }

    fun deleteMessage(index: Int) {

        val data = chatAdapter.data

        // Rows with a backId are marked deleted by backId, otherwise by messageId. Only the
        // isDelete column is written, because the update uses a fresh ChatMessage with just that
        // field set.
        if (!TextUtils.isEmpty((data[index] as ChatMessage).backId)) {
            val tmp = ChatMessage()
            tmp.setIsDelete("1")
            tmp.updateAll("backid=?", (data[index] as ChatMessage).backId)
        } else {
            val tmp = ChatMessage()
            tmp.setIsDelete("1")
            tmp.updateAll("messageid=?", (data[index] as ChatMessage).messageId)
        }


        val conversation = ConversationDao.getConversation(getRoomId())
        if (conversation != null) {

            // The conversation preview must be updated before removal, because it reads data[index
            // + 1]. If this was the only message, the preview is cleared and the
            // conversation-deleted event is posted. If the newest message (index 0) is removed,
            // the next one becomes the preview.
            if (data.size > 0) {
                if (data.size == 1) {
                    conversation.content = ""
                    EventBus.getDefault().post(MessageEvent("chatFragment", "deleteConversation").apply { setConversation(conversation) })
                } else {
                    if (index == 0) {
                        MessageHelper.receiveNewsMessage(data[index + 1] as ChatMessage, false, true)
                    }
                }

            }
        }
        data.removeAt(index)
        // Removal happens at once, but the refresh is delayed 200 ms.
        handler.postDelayed({ chatAdapter.notifyDataSetChanged() }, 200)
    }

    /**
     * Same deletion as deleteMessage(Int). This version also saves the cleared conversation,
     * removes through the adapter and then calls method.
     */
    fun deleteMessage(index: Int, method: () -> Unit) {

        val data = chatAdapter.data

        if (!TextUtils.isEmpty((data[index] as ChatMessage).backId)) {
            val tmp = ChatMessage()
            tmp.setIsDelete("1")
            tmp.updateAll("backid=?", (data[index] as ChatMessage).backId)
        } else {
            val tmp = ChatMessage()
            tmp.setIsDelete("1")
            tmp.updateAll("messageid=?", (data[index] as ChatMessage).messageId)
        }


        val conversation = ConversationDao.getConversation(getRoomId())
        if (conversation != null) {

            if (data.size > 0) {
                if (data.size == 1) {
                    conversation.content = ""
                    conversation.replaceSave()
                    EventBusUtils.updateConversation()
                } else {
                    if (index == 0) {
                        MessageHelper.receiveNewsMessage(data[index + 1] as ChatMessage, false, true)
                    }
                }

            }
        }
        chatAdapter.removeItem(index)
        method()
    }

    override fun reSendMessage(type: MessageType, message: ChatMessage) {
        sendUtils?.sendMessageThree(type, message, true)
    }

    fun sendDeleteMessage(chatMessage: ChatMessage) {
        val groupMember = MessageDao.getGroupMember(userInfo?.id ?: "", getRoomId())

        // A clone is sent so the message shown in the list keeps its type and content. The clone
        // becomes a DELETE message with empty content.
        val sendChatMessage = chatMessage.clone() as ChatMessage

        sendChatMessage.type = MessageType.DELETE.type
        sendChatMessage.content = ""
        sendChatMessage.userName = groupMember?.showName

        sendUtils?.sendMessageLast(sendChatMessage)
    }

    override fun sendWithdrawMessage(chatMessage: ChatMessage) {
        val groupMember = MessageDao.getGroupMember(userInfo?.id ?: "", getRoomId())


        // Unlike delete, withdraw rewrites the shown message in place. It becomes a WITHDRAW
        // message with the local "you withdrew" text and is saved before sending.
        chatMessage.setType(MessageType.WITHDRAW.type)
        chatMessage.setContent(getString(R.string.you2) + getString(R.string.chehui_tips))
        chatMessage.setUserName(groupMember?.showName)
        chatMessage.save()

        sendUtils?.sendMessageLast(chatMessage)

    }

    private fun hideSoftKeyBoard() {


        if (SoftInputHelper.isSHowKeyboard(this, chatInput!!)) {
            SoftInputHelper.closeSoftKeyboard(chatInput)
        }
    }

    private fun showKeyBoard() {

        // Reopens the keyboard after 300 ms, only if isSoftOpen is set.
        if (isSoftOpen) {
            handler.postDelayed({ SoftInputHelper.openSoftKeyboard(chatInput) }, 300)
        }
    }

    class ThumbnailProgressUpdater(val thumbnailView: ThumbnailView, val messageEvent: MessageEvent) : Runnable {
        override fun run() {
            thumbnailView.setDownloadProgress(messageEvent.progress)
        }
    }

    class FileProgressUpdater(val thumbnailView: FileThumbnailView, val messageEvent: MessageEvent) : Runnable {
        override fun run() {
            thumbnailView.setDownloadProgress(messageEvent.progress, messageEvent.speed)
        }
    }

    class ImageProgressUpdater(val ivDelete: ImageView?, val messageEvent: MessageEvent, val ivPlay: ImageView?) : Runnable {
        override fun run() {
            // The play icon replaces the delete icon only when progress reaches exactly 100.
            if (messageEvent.progress == 100) {
                ivDelete?.visibility = View.GONE
                ivPlay?.visibility = View.VISIBLE
            }
        }
    }

    companion object {

        private const val PICK_DOCUMENT = 103

        private const val PULL_OFFLINE_MESSAGE = "pull_offline_message"
        private const val REQUEST_CODE_CHOOSE = 23
        const val NORMAL_TYPE = -1
        const val SEARCH_TYPE = 1

        const val GROUP_CREATE_KEY = "group_create"
        const val USER_IDS_KEY = "user_ids"

        var ROOM_ID: String? = null


        fun initIntent(t: Context, groupInfo: GroupInfo): Intent {
            return Intent(t, GroupChatActivity::class.java).putExtra("groupInfoList", groupInfo)
        }

        /**
         * Returns true if the text contains "@" anywhere.
         */
        fun isSpecialChar(str: String): Boolean {
            val regex = "@"
            val p = Pattern.compile(regex)
            val m = p.matcher(str)
            return m.find()
        }

        fun start(context: Context?, groupInfo: GroupInfo) {
            context?.startActivity(Intent(context, GroupChatActivity::class.java)
                    .putExtra("groupInfoList", groupInfo))
        }

        fun start(context: Context?, groupInfo: GroupInfo, isCreate: Boolean, userIds: ArrayList<String>) {
            context?.startActivity(Intent(context, GroupChatActivity::class.java)
                    .putExtra("groupInfoList", groupInfo)
                    .putExtra(GROUP_CREATE_KEY, isCreate)
                    .putExtra(USER_IDS_KEY, userIds))
        }

        /**
         * Opens in search mode at chatMessage. Any other open chat screen is closed first.
         */
        fun start(context: Context, chatMessage: ChatMessage, messageId: String?, it: GroupInfo?) {
            MyApplication.closeChatActivity()
            val intent = Intent(context, GroupChatActivity::class.java)
            intent.putExtra("type", SEARCH_TYPE)
            intent.putExtra("message", chatMessage)
            intent.putExtra("groupInfoList", it)
            context.startActivity(intent)
        }
    }
}
