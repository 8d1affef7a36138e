/*
 * Runs the screen for a one-to-one chat: it reads the partner or room from the launching Intent,
 * shows the messages in a reversed list, sends new input through SendUtils and keeps the list in
 * step with database rows and EventBus events. The type extra picks how the list fills:
 * NORMAL_TYPE pages from the newest row down by an offset, SEARCH_TYPE and type 2 page by
 * timestamp around a message, and only type 2 can also load newer pages. EventBus events arrive on
 * a background thread, and every list or view change they cause is posted to the main thread
 * through handler or runOnUiThread. ROOM_ID, index and messageIds are shared state: cryptoInit
 * swaps ROOM_ID between the plain and encrypted room and then reloads the list, while messageIds
 * stops a message that arrives both from paging and from an event from showing twice. The draft is
 * saved on stop and on back, and the unread counters for the room are reset when the screen opens.
 */
package com.rendara.bluebean

import adapter.ChatAdapter

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import application.MyApplication

import base.BaseToolbarActivity

import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.tbruyelle.rxpermissions2.RxPermissions
import com.vanniktech.emoji.EmojiEditText
import com.rendara.aillo.common.constants.Constants
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.formatUserName
import com.rendara.aillo.common.ext.loadAvatar
import com.rendara.aillo.common.ext.setBoldText
import com.rendara.aillo.common.listener.Callback
import com.rendara.aillo.common.listener.OnItemLongClickListener
import com.rendara.aillo.common.matisse.Item
import com.rendara.aillo.common.matisse.Matisse
import com.rendara.aillo.common.net.CryptoInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.CommonHelper
import com.rendara.aillo.common.utils.DataUtils
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.utils.FileUtils
import com.rendara.aillo.common.utils.Formatter
import com.rendara.aillo.common.utils.GenerateRecordUtils
import com.rendara.aillo.common.utils.GsonHelper
import com.rendara.aillo.common.utils.KeyboardUtil
import com.rendara.aillo.common.utils.SoftInputHelper
import com.rendara.aillo.common.utils.SoundPlayUtils
import com.rendara.aillo.common.utils.StringUtils
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.common.utils.ViewUtil
import com.rendara.aillo.common.widget.AudioRecorderButton
import com.rendara.aillo.common.widget.FileThumbnailView
import com.rendara.aillo.common.widget.ThumbnailView
import com.rendara.aillo.common.widget.WrapContentLinearLayoutManager
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.Collection
import com.rendara.aillo.core.database.Conversation
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.IdentityRecords
import com.rendara.aillo.core.database.dao.ConversationDao
import com.rendara.aillo.core.database.dao.RequestHelper
import com.rendara.aillo.core.database.dao.RoomSettingHelper
import com.rendara.aillo.core.database.dao.WaitingMessageDao
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.Common
import com.rendara.aillo.core.model.CommonRequest
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.MessageType
import com.rendara.aillo.core.model.RtcModel
import com.rendara.aillo.core.model.SystemPushStatus
import com.rendara.aillo.core.model.UserInfo
import com.rendara.aillo.core.response.FriendCryptoResponse

import helper.ChatHelper
import helper.MessageHelper
import helper.Router
import helper.SendUtils
import helper.SocketHelper
import helper.ToggleHelper

import io.reactivex.functions.Consumer

import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.HashSet

import kotlinx.android.synthetic.main.activity_chat.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

import utils.QrCode

/**
 * Pull-to-refresh (onRefresh) loads older messages. Load-more (onLoadMore) loads newer ones and is
 * switched on only when the screen is opened with type 2.
 */
class ChatActivity : BaseToolbarActivity(), OnRefreshListener, OnLoadMoreListener {


    /**
     * When true, the first getOfflineMessage call skips the network pull and clears this flag, so
     * only later calls from onStart request offline messages.
     */
    private var isPullOfflineMessage: Boolean = false
    private var userInfo: UserInfo? = null

    companion object {
        private val ROOM_ID_KEY = "roomId"

        /**
         * Read from the "type" extra in onCreate. Besides this value and SEARCH_TYPE, the literal
         * 2 is a third mode that turns on load-more paging.
         */
        internal const val NORMAL_TYPE = -1  //默认进入

        internal const val SEARCH_TYPE = 1  //搜索进入

        private val PULL_OFFLINE_MESSAGE = "pull_offline_message"

        /**
         * Page size for getPreviousMessages and getLaterMessages. A page shorter than this means
         * the end was reached, so the matching "more" flag is cleared.
         */
        private val LIMIT_LOAD_COUNT = 30

        private val PERMISSIONS_REQUEST = 2

        private val REQUEST_CODE_CHOOSE = 23

        private var PICK_DOCUMENT = 103

        /**
         * Returns null when the Intent has no room id extra, rather than the result of
         * getStringExtra.
         */
        fun getRoomId(intent: Intent): String? {
            return if (intent.hasExtra(ROOM_ID_KEY)) intent.getStringExtra(ROOM_ID_KEY) else null
        }

        /**
         * Does nothing when context is null, because the safe call skips startActivity.
         */
        fun start(context: Context?, friendInfo: FriendInfo) {
            context?.startActivity(initIntent(context, friendInfo))
        }

        /**
         * Same as the two-argument start, but the flag makes the first offline-message pull in
         * onStart be skipped.
         */
        fun start(context: Context?, friendInfo: FriendInfo, isPullOfflineMessage: Boolean) {
            context?.startActivity(initIntent(context, friendInfo).putExtra(PULL_OFFLINE_MESSAGE, isPullOfflineMessage))
        }

        /**
         * The partner goes under "friendInfoList". initIntent() reads this key before the room id
         * key, so a FriendInfo wins when both are present.
         */
        fun initIntent(context: Context, friendInfo: FriendInfo): Intent = Intent(context, ChatActivity::class.java).putExtra("friendInfoList", friendInfo as Serializable)

        fun initIntent(context: Context, roomId: String): Intent = Intent(context, ChatActivity::class.java).putExtra(ROOM_ID_KEY, roomId)

        /**
         * A temporary chat shows a complaint menu instead of call and crypto items, skips draft
         * saving and ignores all activity results.
         */
        fun initIntent(context: Context, friendInfo: FriendInfo, isTmp: Boolean): Intent = Intent(context, ChatActivity::class.java).putExtra("friendInfoList", friendInfo as Serializable).putExtra("isTmp", isTmp)

        /**
         * Calls MyApplication.closeChatActivity before launching, then opens in SEARCH_TYPE with
         * the found message under the "message" extra. friendInfo may be null here.
         */
        fun start(context: Context, chatMessage: ChatMessage, friendInfo: FriendInfo?) {
            MyApplication.closeChatActivity()
            context.startActivity(
                    Intent(context, ChatActivity::class.java)
                            .also {
                                it.putExtra("type", SEARCH_TYPE)
                                it.putExtra("message", chatMessage as Serializable)
                                it.putExtra("friendInfoList", friendInfo as Serializable?)
                            }
            )
        }

        /**
         * The literal "roomId" is the same string as ROOM_ID_KEY, so initIntent() picks this room
         * up when no FriendInfo was passed.
         */
        fun start(context: Context, chatMessage: ChatMessage, roomId: String?) {
            MyApplication.closeChatActivity()
            context.startActivity(
                    Intent(context, ChatActivity::class.java)
                            .also {
                                it.putExtra("type", SEARCH_TYPE)
                                it.putExtra("message", chatMessage as Serializable)
                                it.putExtra("roomId", roomId)
                            }
            )
        }

    }

    /**
     * Built from friendInfo, so it stays null when the screen was opened by room id alone, and
     * sends made through ?. then do nothing. cryptoInit rebuilds it after the encryption state
     * changes.
     */
    private var sendUtils: SendUtils? = null
    var friendInfo: FriendInfo? = null
    private var type = NORMAL_TYPE
    /**
     * Filled by saveDraft. onBackPressed hands it back to the caller as the "result" extra when it
     * is not null.
     */
    private var conversation:Conversation? = null
    /** 是否需要请求更多的数据 */
    private var isRequestData = true
    private val TAG = "ChatActivity"

    private var rxPermissions: RxPermissions? = null

    /** 副标题 */
    private var icCryptoDrawable: Drawable? = null
    /** 右副标题 */
    private var bellDrawable: Drawable? = null

    private var itemVideo: MenuItem? = null
    private var itemVoice: MenuItem? = null
    /**
     * These are set only when the call/crypto menu is inflated. In temporary chats and rooms where
     * isOtherType holds they stay null, so changeMenuIcon then does nothing.
     */
    private var itemCrpto: MenuItem? = null

    private var linearLayoutManager: WrapContentLinearLayoutManager? = null

    /**
     * The order of calls matters: initIntent() must run first, because initToolbar,
     * setRightDrawable, showBadgeView and the database queries below all read ROOM_ID and
     * friendInfo. showBadgeView(true) also needs ROOM_ID to be non-null.
     */
    override fun initView() {
        initIntent()
        initToolbar()
        setRightDrawable()
        setTitleCryptoDrawable()
        showBadgeView(true)
        getLlTitleContent()?.setOnClickListener {
            // Rooms for which isNotInputLayout holds ignore taps on the title instead of opening
            // FriendInfoActivity.
            if (GenerateRecordUtils.isNotInputLayout(ROOM_ID)) {
                return@setOnClickListener
            }
            FriendInfoActivity.start(this, friendInfo)
        }
        getActionBack()?.setOnClickListener { actionBackUp() }
        initInputItem()
        initMultiView()
        // With reverseLayout and stackFromEnd, adapter position 0 is drawn at the bottom. The
        // adapter therefore keeps the newest message at index 0, and scrollToPosition(0) jumps to
        // the latest message.
        linearLayoutManager = WrapContentLinearLayoutManager(this).apply {
            orientation = RecyclerView.VERTICAL
            reverseLayout = true
            stackFromEnd = true
        }
        chatRecyclerView.layoutManager = linearLayoutManager
        chatAdapter.setOnChildClickListener(object : ChatAdapter.OnChildClickListener {
            override fun onItemClick(view: View, type: String) {
                Log.d("TAG_CHAT_ITEM", "onItemClick:$type")
                when (type) {
                    "audio", "video" -> call(type)
                }
            }

            override fun onRootViewClick(item: ChatMessage) {
                Log.d("TAG_CHAT_ITEM", "onRootViewClick：${item.index}")
                // In multi-select mode a tap on a row adds that message to the selection. Any tap
                // on a row also closes the keyboard if it is open.
                if (chatAdapter.isOpenMultiSelect()) {
                    chatAdapter.putMultiData(item)
                }
                if (SoftInputHelper.isSHowKeyboard(this@ChatActivity, chatInput)) {
                    SoftInputHelper.closeSoftKeyboard(chatInput)
                }
            }
        })
        // Turns off item animations, so inserts and changes redraw at once.
        chatRecyclerView.setItemAnimator(null)
        // Looks for the first message from someone else in this room that is still unread and not
        // deleted. If one exists, a LastSeenHeader decoration marks where unread messages begin.
        val chatMessage = DataSupport.where("sender != ? and unReadMessage = 1 and roomId=? and isDelete = 0", AppSharePre.getId(), ROOM_ID).findFirst(ChatMessage::class.java)
        if (chatMessage!=null){
            val mAdapter = ChatAdapter.LastSeenHeader(chatAdapter, chatMessage.messageId)
            chatRecyclerView.addItemDecoration(mAdapter)
        }
        chatRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Any change in scroll state clears the adapter's text selection, and
                // dispatchTouchEvent does the same on each touch-down.
                chatAdapter.clearSelectAll()
                // When scrolling stops, the unread banner is hidden once lastVisiMessage is at or
                // below the last visible position. For example, lastVisiMessage at index 12 with
                // position 15 visible hides the banner. If the message is not in the list, the
                // banner stays.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (flUnreadMessages.visibility == View.VISIBLE) {
                        if (chatAdapter.data.indexOf(lastVisiMessage)!=-1) {
                            if (chatAdapter.data.indexOf(lastVisiMessage) <= (linearLayoutManager?.findLastVisibleItemPosition() ?: 0)) {
                                flUnreadMessages.visibility = View.GONE
                            }
                        }
                    }
                } else {
                    // Any drag or fling closes the soft keyboard.
                    if (SoftInputHelper.isSHowKeyboard(this@ChatActivity, chatInput)) {
                        SoftInputHelper.closeSoftKeyboard(this@ChatActivity)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Paging by scroll applies only to NORMAL_TYPE. The search and type 2 modes page
                // through the refresh and load-more gestures instead.
                if (type != NORMAL_TYPE) return
                val totalItemCount = linearLayoutManager?.itemCount ?: 0
                val lastVisibleItem = linearLayoutManager?.findLastVisibleItemPosition() ?: 0
                // In the reversed layout, dy < 0 moves toward older messages. Once the last
                // visible position is past half the item count (for example 31 of 60), the next
                // older page is read from the database.
                if (dy < 0) {
                    //向上滑动
                    if (lastVisibleItem > totalItemCount / 2) {
                        //判断当前的位置是否在1/2处
                        if (loading) {
                            // Clearing loading before the request means no further page is asked
                            // for while it stays false, so one scroll gesture cannot start several
                            // loads.
                            loading = false
                            getHistoryFromDatabase(false)
                        }
                    }
                }
                lastVisibleItemPosition = linearLayoutManager?.findLastVisibleItemPosition()!!
                // On the first upward scroll only, the item at the last visible position is
                // redrawn, and then isUpdateLastVisibleItemPosition blocks repeats.
                if (!isUpdateLastVisibleItemPosition) {
                    if (dy < 0) {
                        chatAdapter.notifyItemChanged(lastVisibleItemPosition)
                        chatAdapter.notifyItemRangeChanged(lastVisibleItemPosition, lastVisibleItemPosition - 0)
                        isUpdateLastVisibleItemPosition = true
                    }
                }

            }
        })
        chatRecyclerView.adapter = chatAdapter
        // Load-more, which fetches newer messages after maxTimestamp, is enabled only in type 2.
        // Pull-to-refresh stays enabled in all modes.
        if (type != 2) {
            chat_srl_refresh.setEnableLoadMore(false)
        } else {
            chat_srl_refresh.setEnableLoadMore(true)
            chat_srl_refresh.setOnLoadMoreListener(this@ChatActivity)
        }
        chat_srl_refresh.setRefreshHeader(ClassicsHeader(this))
        chat_srl_refresh.setOnRefreshListener(this@ChatActivity)
        loadData()
        chatAdapter.setOnItemLongClickListener(object : OnItemLongClickListener {

            override fun onItemLongClick(view: View, i: Int) {
                if (!chatAdapter.isOpenMultiSelect()) {
                    val chatMessage = chatAdapter.getItem(i)
                    showChatMessageDialog(i, chatMessage, this@ChatActivity)
                }
            }
        })
        // A "chatDraft" extra pre-fills the input and focuses it. An empty or missing value leaves
        // the input as it is.
        val stringExtra = intent.getStringExtra("chatDraft")
        if (TextUtils.isEmpty(stringExtra).not()) {
            chatInput.setText(stringExtra)
            chatInput.requestFocus()
        }
        // Runs on every open, so the conversation's unread counters are reset as soon as the chat
        // is shown.
        clearUnreadMessage()

        if (isTmp) {
            tmpChatInitView()
        }

    }

    fun getIsTmp(): Boolean = isTmp

    /**
     * Also reads the "isTmp" extra. When friendInfo is null, the title and avatar are built from
     * ROOM_ID alone, with an empty name and avatar.
     */
    private fun initToolbar() {
        title = ""
        isTmp = intent.getBooleanExtra("isTmp", false)
        ivChatAvatar?.visibility = View.VISIBLE
        if (friendInfo != null) {
            titleContent?.text = friendInfo?.showname?.formatUserName(ROOM_ID)
            ivChatAvatar?.loadAvatar(friendInfo?.avatar,roomId = ROOM_ID)
        } else {
            titleContent?.text = Formatter.formatUserName(ROOM_ID, "")
            ivChatAvatar?.loadAvatar("",roomId = ROOM_ID)
        }
    }

    private fun tmpChatInitView() {
        llChatBar.tmpStyle()
    }


    /**
     * Picks the first load by type. A type value other than these three loads nothing.
     */
    private fun loadData() {
        when (type) {
            NORMAL_TYPE -> initList()
            SEARCH_TYPE -> loadSearchHistory()
            2 -> loadHistory()
        }
    }

    private fun loadSearchHistory() {
        doAsync(task = loadSearchHistoryTask(this))
    }

    private fun loadHistory() {
        doAsync(task = loadHistoryTask(this))
    }

     @Suppress("UNCHECKED_CAST")
    fun loadHistoryMore() {
        doAsync(task = loadHistoryMoreTask(this))
    }


    /**
     * messageIds must already exist (initIntent creates it), otherwise the !! throws. A null list
     * adds nothing.
     */
    private fun setMessageIds(list: List<ChatMessage>?) {
        list?.forEach {
            if (!messageIds!!.contains(it.messageId)) {
                messageIds!!.add(it.messageId)
            }
        }
    }

    /**
     * The room every database query, event filter and send uses. cryptoInit switches it between
     * the plain roomId and cryptoRoomId, so any value read before that call may be out of date.
     */
    var ROOM_ID: String? = null


    /**
     * Calls MyApplication.closeGroupChatActivity, then creates a fresh messageIds set. ROOM_ID
     * comes from the FriendInfo when one was passed, otherwise from the room id extra, and
     * otherwise stays null.
     */
    private fun initIntent() {
        MyApplication.closeGroupChatActivity()
        messageIds = HashSet()
        rxPermissions = RxPermissions(this)
        userInfo = AppSharePre.getPersonalInfo()
        if (intent.hasExtra("friendInfoList")) {
            friendInfo = intent.getSerializableExtra("friendInfoList") as FriendInfo
            sendUtils = SendUtils(friendInfo)
            ROOM_ID = friendInfo?.roomId
        } else {
            if (intent.hasExtra(ROOM_ID_KEY)) {
                ROOM_ID = intent?.getStringExtra(ROOM_ID_KEY)
            }
        }

        isPullOfflineMessage = intent.getBooleanExtra(PULL_OFFLINE_MESSAGE, false)
    }

    /**
     * Unread count for other rooms, shown in the toolbar badge. It is reset from the database on
     * open and then incremented once per qualifying event.
     */
    private var badgeCount = 0

    /**
     * Resolved on first use. Theme position 0 uses the green badge background and any other theme
     * uses the blue one.
     */
    private val badgeView: TextView? by lazy {
        findViewById<TextView>(R.id.badgeView)?.apply {
            when (Theme.themePosition) {
                0 -> setBackgroundResource(R.drawable.shape_chat_green_bg)
                else -> setBackgroundResource(R.drawable.shape_chat_green_bg_blue)
            }
        }
    }

    private val chatInput: EmojiEditText by lazy { llChatBar.chatInput }

    /**
     * With showFirst the count is reloaded from MessageHelper for ROOM_ID, otherwise it goes up by
     * one. Counts above 99 show as "99+" (for example 100 gives "99+" and 99 gives "99"), and "0"
     * hides the badge. The view update uses runOnUiThread because events call this from a
     * background thread.
     */
    private fun showBadgeView(showFirst: Boolean = false) {
        badgeCount = if (showFirst) MessageHelper.getUnReadNumOutSide(ROOM_ID!!) else badgeCount + 1
        val mUnreadCount = if (badgeCount > 99) {
            "99+"
        } else badgeCount.toString()
        runOnUiThread {
            badgeView?.apply {
                if (mUnreadCount != "0") {
                    visibility = View.VISIBLE
                } else {
                    visibility = View.GONE
                }
                text = mUnreadCount
            }
        }
    }

    /**
     * For encrypted chats FLAG_SECURE is added to the window, which blocks screenshots and stops
     * the content showing in screen recordings. Otherwise the flag is cleared.
     */
    private fun initSession() {
        if (friendInfo != null && friendInfo!!.isEncrypted) {
            this.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * Rooms where isOtherType holds get no custom menu. Temporary chats get only a bold complaint
     * action that opens GroupComplaintActivity. Other chats get the call and crypto items for the
     * current theme.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (GenerateRecordUtils.isOtherType(ROOM_ID)) {
            return super.onCreateOptionsMenu(menu)
        }
        if (isTmp) {
            menuInflater.inflate(R.menu.menu_complaint, menu)
            val item = menu.findItem(R.id.menu_item_complaint)
            val textView = item?.actionView as TextView
            textView.apply {
                val dp10 = DisplayUtils.dp2px(this@ChatActivity, 10f)
                val dp20 = DisplayUtils.dp2px(this@ChatActivity, 20f)
                setPadding(dp20, dp10, dp20, dp10)
                setOnClickListener {
                    GroupComplaintActivity.start(this@ChatActivity, friendInfo?.friend_id, 0)
                }
                text = getString(R.string.complaint)
                setBoldText(true)
                setTextColor(ContextCompat.getColor(this@ChatActivity, R.color.black))
                textSize = 15f
            }
            return super.onCreateOptionsMenu(menu)
        }
        if (Theme.themePosition == 0) {
            menuInflater.inflate(R.menu.menu_chat_video, menu)
        } else {
            menuInflater.inflate(R.menu.menu_chat_video_blue, menu)
        }
        itemVideo = menu.findItem(R.id.menu_item_video)
        itemVoice = menu.findItem(R.id.menu_item_voice)
        itemCrpto = menu.findItem(R.id.menu_item_crypto)
        changeMenuIcon()
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * An unencrypted partner gets the new-crypto-chat icon. An encrypted partner, or a null
     * friendInfo, gets the single-chat icon. Each icon has a blue variant for themes other than 0.
     */
    private fun changeMenuIcon() {
        itemCrpto?.setIcon(
                if (friendInfo != null && !friendInfo!!.isEncrypted)
                    if (Theme.themePosition == 0) R.drawable.ic_crypto_new_message_16dp else R.drawable.ic_crypto_new_message_16dp_blue
                else
                    if (Theme.themePosition == 0) R.drawable.ic_single_chat_24dp else R.drawable.ic_single_chat_24dp_blue)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            R.id.menu_item_crypto -> {
                // The crypto switch goes through CommonHelper.cryptoSettingCallback and reaches
                // startCryptoChat only when its callback reports success.
                CommonHelper.cryptoSettingCallback(this@ChatActivity, object : Callback {
                    override fun onSuccess() {
                        startCryptoChat()
                    }
                }, friendInfo?.isEncrypted)
            }
            R.id.menu_item_video -> call("video")
            R.id.menu_item_voice -> call("audio")
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The first switch to encryption, when no cryptoRoomId exists yet, asks the server for an
     * encrypted room, stores the response as publicKeyJson and then marks the partner encrypted.
     * Later switches just flip isEncrypted. Both paths end in cryptoInit, which moves ROOM_ID and
     * reloads the list.
     */
    private fun startCryptoChat() {
        if ((friendInfo != null && !friendInfo!!.isEncrypted) && TextUtils.isEmpty(friendInfo?.cryptoRoomId)) {
            showLoadingPromptView()

            CryptoInterface.beforeEndToEndChat(friendInfo?.friend_id, object : BaseRequestCallback<FriendCryptoResponse>() {
                override fun onSuccess(response: FriendCryptoResponse) {
                    friendInfo?.cryptoRoomId = response.enctryptRoomId
                    friendInfo?.publicKeyJson = GsonHelper.toJson(response)
                    friendInfo?.replaceSave()
                    friendInfo?.isEncrypted = true
                    cryptoInit()
                    dismissPromptView()
                }

                // On failure the encryption state and ROOM_ID stay as they were, and only a toast
                // is shown.
                override fun onFailure(status: Int?, msg: String?) {
                    dismissPromptView()
                    ToastUtils.getInstance().shortToast(getString(R.string.initiation_failure))
                }
            })
        } else {
            if (friendInfo != null) {
                if (friendInfo!!.isEncrypted) {
                    friendInfo!!.isEncrypted = false
                } else {
                    friendInfo?.isEncrypted = true
                }
            }
            cryptoInit()
        }
    }

    /**
     * Asks for Constants.MANDATORY_PERMISSIONS on every call. Only a grant opens VideoActivity. A
     * denial shows a toast and starts no call.
     */
    private fun call(type: String) {
        rxPermissions?.request(*Constants.MANDATORY_PERMISSIONS)
                ?.subscribe { granted ->
                    if (granted) {
                        //点击开始视频通话
                        sendVideoCalls(type)
                    } else {
                        ToastUtils.getInstance().shortToast(getString(R.string.please_agree_camera_permissions))
                    }
                }
    }

    private fun sendVideoCalls(type: String) {
        val rtmModel = getRtcModelParam(type)
        VideoActivity.start(this, rtmModel)
    }

    /**
     * Builds a single-chat "call" model whose only receiver is the partner id, or an empty string
     * when there is no partner. The sender is the stored token, not the user id.
     */
    private fun getRtcModelParam(type: String): RtcModel {
        val receivers = ArrayList<String>().apply {
            val friendId = friendInfo?.friend_id
            add(if (friendInfo != null && friendId != null) friendId else "")
        }
        return RtcModel().apply {
            this.roomId = this@ChatActivity.ROOM_ID
            this.chatType = "single"
            this.type = type
            this.sender = userInfo?.token
            this.receivers = receivers
            chatType = "single"
            cmd = "call"
            // For encrypted chats, the remote identity key is the IdentityRecords row whose
            // address equals the partner id. If there is no such row, remoteIdentityKey stays
            // null.
            if (friendInfo != null && friendInfo!!.isEncrypted) {
                val publicKeyJson = DataSupport.where("address=?", friendInfo?.friend_id).findFirst(IdentityRecords::class.java)
                this.remoteIdentityKey = publicKeyJson?.key
            }
        }
    }

    /**
     * Resets onlineMessage and msgNum to their column defaults on every Conversation row of this
     * room with a LitePal updateAll, then tells the main screen to refresh its message list.
     */
    private fun clearUnreadMessage() {
        Conversation().apply {
            setToDefault("onlineMessage")
            setToDefault("msgNum")
            updateAll("roomId=?", ROOM_ID)
        }
        EventBus.getDefault().post(MessageEvent("mainActivity", "updateMessage", null))
    }

    /**
     * Clears the adapter and reports removal of the old item count before reloading from offset 0.
     * The reload is asked to scroll, so the list lands on the newest message.
     */
    private fun initList() {
        chat_srl_refresh.setEnableRefresh(true)
        isRequestData = true
        index = 0
        val size = chatAdapter.data.size
        chatAdapter.data.clear()
        chatAdapter.notifyItemRangeRemoved(0, size)
        getHistoryFromDatabase(true)
    }


    /**
     * type is read before setContentView, so it is already set when the list is built and loaded.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = intent.getIntExtra("type", NORMAL_TYPE)
        setContentView(R.layout.activity_chat)
    }

    override fun onPause() {
        super.onPause()
        llChatBar.endAudio()
    }


    /**
     * Skipped for temporary chats. Non-empty trimmed input is saved as the draft, and a
     * Conversation is created from friendInfo if the room has none. Empty input clears the draft
     * only when a conversation exists. Both branches also reset the unread counters.
     */
    private fun saveDraft() {
        if (isTmp) {
            return
        }
        val message = chatInput.text!!.toString().trim()
        conversation = DataSupport.where("roomid=?", ROOM_ID).findFirst(Conversation::class.java)
        if (!TextUtils.isEmpty(message)) {
            if (conversation == null) {
                conversation = Conversation()
                conversation?.roomId = ROOM_ID
                conversation?.chatType = "single"
                conversation?.avatar= friendInfo?.avatar
                conversation?.name = friendInfo?.showname
            }
            conversation?.draft = message
            conversation?.setToDefault("onlineMessage")
            conversation?.setToDefault("msgNum")
            conversation?.replaceSave()
        } else {
            if (conversation != null) {
                conversation?.draft = ""
                conversation?.setToDefault("onlineMessage")
                conversation?.setToDefault("msgNum")
                conversation?.replaceSave()
            }
        }

    }

    /**
     * Unregisters from EventBus so no more events reach this screen, then clears the unread flag
     * on the room's messages.
     */
    override fun onDestroy() {
        super.onDestroy()
        chatAdapter.release()
        sendUtils?.onCleared()
        EventBus.getDefault().unregister(this)
        changeMessageModeToFailed()
    }

    /**
     * Sets unReadMessage to "0" on every message row of ROOM_ID, so the last-seen header query in
     * initView finds nothing on the next open.
     */
    private fun changeMessageModeToFailed() {
        ChatMessage().apply {
            setUnReadMessage("0")
            updateAll("roomid=?", ROOM_ID)
        }
    }

    /**
     * Offset for NORMAL_TYPE and getPreviousMessages paging, kept equal to the number of messages
     * already read so the next page starts after them.
     */
    private var index = 0
    private var lastVisiMessage: ChatMessage? = null
    internal var historyMessage: ChatMessage? = null
    private var isReadMessage = false


    /**
     * Created on the thread that builds the activity, so the posts from EventBus callbacks run on
     * the main thread.
     */
    internal var handler = Handler()

    private var loading = true
    private var lastVisibleItemPosition: Int = 0
    private var isUpdateLastVisibleItemPosition = false


    /**
     * Pull-down loads older messages. Search and type 2 page backwards from minTimestamp. Normal
     * mode clears the adapter first when nothing is loaded yet (index 0), then reads the next
     * offset page.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        if (isRequestData) {
            if (type == SEARCH_TYPE || type == 2) {
                getPreviousMessages()
            } else {
                if (index == 0) {
                    chatAdapter.clearData()
                }
                getHistoryFromDatabase(false)
            }
        } else {
            refreshLayout.finishRefresh()
        }

    }

    /**
     * Back is routed through onBackPressed so multi-select and the draft are handled, and false is
     * returned for it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var result = false
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                onBackPressed()
                result = false
            }

            else -> result = super.onKeyDown(keyCode, event)
        }
        return result
    }

    private fun getHistoryFromDatabase(isScroll: Boolean) {
        doAsync(task = historyFromDatabaseTask(this, isScroll))
    }


    /**
     * Timestamp bounds for search and type 2 paging: getLaterMessages reads rows newer than
     * maxTimestamp, and getPreviousMessages reads rows older than minTimestamp.
     */
    var maxTimestamp: Long = 0
    var minTimestamp: Long = 0
    private var messageIds: MutableSet<String>? = null

    /**
     * Registration is idempotent: registering again while already registered is skipped, because
     * EventBus throws on a second register.
     */
    internal fun initEventBus() {
        if (!EventBus.getDefault().isRegistered(this@ChatActivity)) {
            EventBus.getDefault().register(this@ChatActivity)
        }
    }

    /**
     * ThreadMode.ASYNC delivers on a background thread. Database work here runs off the main
     * thread, and adapter and view changes are posted through handler.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        when {
            "GroupChatActivity" == messageEvent.target -> {
                // An event meant for the group screen about another room bumps this screen's
                // badge, unless the message comes back from the user's own send sync or the room
                // is shielded.
                when (messageEvent.behavior) {
                    "updateMessage" -> {
                        val chatMessage: ChatMessage = messageEvent.chatMessage
                        val roomId = chatMessage.roomid
                        if (roomId != ROOM_ID && chatMessage.route != SystemPushStatus.syncMySend.type) {
                            val roomSetting = RoomSettingHelper.getRoomSetting(roomId)
                            if (roomSetting == null || !roomSetting.isShield) {
                                showBadgeView()
                            }
                        }
                    }
                }
            }
            "chatActivity" == messageEvent.target -> {
                when (messageEvent.behavior) {
                    "updateMessageList" -> {
                        // An empty batch is ignored. Only the first message's room is checked, and
                        // a batch whose first message is from another room is dropped whole.
                        val messages = messageEvent.messages
                        if (messages.size > 0) {
                            if (messages[0].roomid != ROOM_ID) {
                                return
                            }
                        } else {
                            return
                        }
                        // In type 2 mode, while newer pages are still waiting for load-more, live
                        // messages are not spliced in, so the visible history stays in one
                        // continuous block.
                        if (type == 2 && isRequestLoadMore) {
                            return
                        }
                        handler.post {
                            chatAdapter.addAll(0, messages)
                            setMessageIds(messages)
                            chatAdapter.notifyDataSetChanged()
                            chatAdapter.putMultiWhenNewsCome(null)
                            scrollPosition()
                        }
                    }
                    "updateOfflineMessage" -> {
                        val roomId = messageEvent.roomId
                        val num = messageEvent.num
                        if (roomId != ROOM_ID) {
                            return
                        }
                        if (num == 0) {
                            return
                        }
                        // Reloads everything shown plus the new offline messages from the top. For
                        // example, index 30 and num 5 query offset 0 with limit 35, and index
                        // becomes 35.
                        val offset = index + num
                        index = 0
                        val quert = DataSupport.where("roomid=? and isDelete=?", ROOM_ID, 0.toString()).order("timestamp desc").offset(index).limit(offset).find(ChatMessage::class.java)
                        index = offset
                        handler.post {
                            chat_srl_refresh.finishRefresh()
                            chatAdapter.data.clear()
                            chatAdapter.addAll(quert)
                            setMessageIds(quert)
                            chatAdapter.notifyDataSetChanged()
                            chatAdapter.putMultiWhenNewsCome(null)
                            scrollPosition()
                        }
                    }
                    "clearRecoder" -> {
                        // Paging is reset at once, and the list and the unread banner are cleared
                        // after a 200 ms delay.
                        isRequestData = true
                        index = 0
                        handler.postDelayed({
                            flUnreadMessages.visibility = View.GONE
                            chatAdapter.clearData()
                        }, 200)
                    }
                    "updateChatMessage" -> {
                        val chatMessage: ChatMessage = messageEvent.chatMessage
                        if (chatMessage.roomid != ROOM_ID) {
                            return
                        }
                        // Your own sent message is matched to the adapter's existing instance
                        // through ChatHelper.getChatMessage, and nothing changes if no match is
                        // found. On a resend, the server's messageId is copied onto that instance
                        // before it is re-added.
                        val userId = chatMessage.sender
                        if (userId == userInfo?.id) {
                            val currentMessage = ChatHelper.getChatMessage(chatAdapter.data, chatMessage)
                            if (currentMessage != null) {
                                handler.post {
                                    SoundPlayUtils.messagePlay()
                                    if (!messageEvent.isReSend) {
                                        chatAdapter.notifyItem(currentMessage)
                                        chatAdapter.putMultiWhenNewsCome(currentMessage)
                                    } else {
                                        currentMessage.messageId = chatMessage.messageId
                                        chatAdapter.notifyAdd(currentMessage)
                                        chatAdapter.putMultiWhenNewsCome(currentMessage)
                                    }
                                    scrollBottom(chatMessage)
                                }
                            }
                            return
                        } else {
                            // Messages from the partner are refreshed or re-added using the
                            // event's own object rather than a looked-up one.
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
                        }
                    }
                    "updateMessage" -> {
                        val chatMessage: ChatMessage = messageEvent.chatMessage
                        val roomId = chatMessage.roomid
                        if (roomId == ROOM_ID) {
                            if (type == 2 && isRequestLoadMore) {
                                return
                            }
                            //防止消息刷新
                            if (messageIds!!.contains(chatMessage.messageId)) {
                                if (chatMessage.type == "withdraw") {
                                    val loadingIndex = chatAdapter.data.indexOf(chatMessage)
                                    if (loadingIndex != -1) {
                                        handler.post {
                                            chatAdapter.data[loadingIndex] = chatMessage
                                            chatAdapter.notifyItemChanged(loadingIndex)
                                            chatAdapter.putMultiWhenNewsCome(chatMessage)
                                        }
                                    }
                                }
                                return
                            }
                            // The new message is recorded, given a time label and inserted at
                            // index 0 as the newest. The list is changed here on the event thread,
                            // and only the notify calls are posted to the main thread.
                            messageIds!!.add(chatMessage.messageId)
                            val count = chatAdapter.data.size
                            chatMessage.descrpiton = DataUtils.formatTimeBase(chatMessage.timestamp)
                            chatAdapter.data.add(0, chatMessage)
                            if (count > 0) {
                                //说明有消息，这条消息有可能是最新的消息
                                val lastMessage = chatAdapter.data[0]
                                val nextNewsMessage = chatAdapter.data[1]
                                if (isDisplayTime(nextNewsMessage.timestamp, lastMessage.timestamp)) {
                                    lastMessage.isDisplayTime = true
                                }
                            } else {
                                //没有消息，直接添加
                                chatMessage.isDisplayTime = true
                            }
                            // index follows the list size, so the next database page starts after
                            // every message now shown, including ones that came from events.
                            index = chatAdapter.data.size
                            handler.post {
                                chatAdapter.notifyItemInserted(0)
                                chatAdapter.notifyItemRangeChanged(0, chatAdapter.data.size)
                                chatAdapter.putMultiWhenNewsCome(chatMessage)
                                scrollBottom(chatMessage)
                            }
                        } else {
                            if (chatMessage.route != SystemPushStatus.syncMySend.type) {
                                // For messages in other rooms, room "100008" never bumps the
                                // badge, and shielded rooms don't either.
                                if (chatMessage.roomid == "100008") return
                                val roomSetting = RoomSettingHelper.getRoomSetting(roomId)
                                if (roomSetting != null && roomSetting.isShield) {
                                    return
                                }
                                showBadgeView()
                            }
                        }
                    }
                    "download_progress" -> {
                        // Progress reaches a row only while its view is on screen, since
                        // findViewByPosition returns null otherwise. Progress 1.0, -1.0 or -2.0
                        // fills the bar to 100, 0.0 resets it, and any other value is truncated
                        // (for example 42.7 gives 42).
                        val chatMessage: ChatMessage = messageEvent.chatMessage
                        if (chatMessage.roomid != ROOM_ID) {
                            return
                        }
                        val loadingIndex = chatAdapter.data.indexOf(chatMessage)
                        Log.e(TAG, loadingIndex.toString() + "\n" + messageEvent.progress)
                        if (loadingIndex != -1) {
                            val item = chatRecyclerView.layoutManager?.findViewByPosition(loadingIndex)
                            when (chatMessage.type) {
                                MessageType.IMAGE.type, MessageType.VIDEO.type -> {
                                    if (item != null) {
                                        item.findViewById<ThumbnailView>(R.id.thumbnailView)
                                    } else {
                                        null
                                    }?.run {
                                        post(object : Runnable {
                                            override fun run() {
                                                val progress = messageEvent.progress
                                                if (progress == 1.0 || progress == -1.0 || progress == -2.0) {
                                                    uploadProgress(100)
                                                } else if (progress == 0.0) {
                                                    uploadProgress = 0
                                                } else {
                                                    uploadProgress(progress.toInt())
                                                }
                                            }
                                        })
                                    }
                                }
                                MessageType.FILE.type -> {
                                    if (item != null) {
                                        item.findViewById<FileThumbnailView>(R.id.thumbnailView)
                                    } else {
                                        null
                                    }?.run {
                                        post(object : Runnable {
                                            override fun run() {
                                                val progress = messageEvent.progress
                                                if (progress == 1.0 || progress == -1.0 || progress == -2.0) {
                                                    uploadProgress(100)
                                                } else if (progress == 0.0) {
                                                    uploadProgress = 0
                                                } else {
                                                    uploadProgress(progress.toInt())
                                                }
                                            }
                                        })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Jumps to the newest message if the list is already at the bottom, or if the current user
     * sent the message. Otherwise the reader keeps their place.
     */
    private fun scrollBottom(chatMessage: ChatMessage) {
        if (ViewUtil.isVisBottom(chatRecyclerView)) {
            scrollPositionPost()
        }else{
            if(chatMessage.sender==userInfo?.id){
                scrollPositionPost()
            }
        }
    }

    /**
     * Temporary chats ignore every result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (isTmp) {
            return
        }
        // Media picked without the original option is compressed first by
        // ChatHelper.LubanChatPicture, starting at index 0, behind a loading dialog, and then
        // sent. Originals are sent as picked.
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK) {
            val mList = Matisse.obtainItemResult(data)
            if (!Matisse.obtainOriginalState(data)) {
                showLoadingDialog(getString(R.string.processing))
                ChatHelper.LubanChatPicture(mList, 0, object : ChatHelper.RecursionCallBack {
                    override fun onResult(mlist: List<Item>) {
                        dismissLoadingDialog()
                        sendUtils?.createFileSendMessage(mlist)
                    }
                })
            } else {
                sendUtils?.createFileSendMessage(mList)
            }

        } else if (requestCode == 1) {
            setRightDrawable()
            when (resultCode) {
                Activity.RESULT_OK -> {
                    friendInfo = data!!.getSerializableExtra("friendInfoList") as FriendInfo
                    titleContent?.text = friendInfo?.showname
                    cryptoInit()
                }
                1 -> {
                    friendInfo = data?.getSerializableExtra("friendInfoList") as FriendInfo //返回更新好友信息
                    titleContent?.text = friendInfo?.showname
                    chatAdapter.notifyDataSetChanged()
                    if (friendInfo!!.isEncrypted) {
                        if (data?.getBooleanExtra("is_clear_record", false)!!) {
                            initList()
                        }
                    }
                }
            }
        } else if (requestCode == REQUEST_CODE_CHOOSE) {
            showKeyBoard()
        } else if (requestCode == PICK_DOCUMENT && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return
            }
            val path = FileUtils.getPathByUri4kitkat(this@ChatActivity, data.data) ?: return
            if (File(path).exists()) {
                if (friendInfo != null && friendInfo!!.isEncrypted && ChatHelper.checkFileSizeLimit(path)) {
                    ToastUtils.getInstance().shortToast(getString(R.string.out_size_group_chagt))
                    return
                }
                sendUtils?.createFileSendMessage(path)
            }
        }
    }

    /**
     * ROOM_ID must change before initList, because the reload queries by ROOM_ID. SendUtils, the
     * menu icon and the lock drawable are rebuilt for the new state at the same time.
     */
    private fun cryptoInit() {
        if (friendInfo != null) {
            ROOM_ID = if (friendInfo!!.isEncrypted) friendInfo!!.cryptoRoomId else friendInfo!!.roomId
        }
        sendUtils = SendUtils(friendInfo)
        changeMenuIcon()
        setTitleCryptoDrawable()
        initList()
    }

    private fun setTitleCryptoDrawable() {
        // setCompoundDrawables draws only drawables that already have bounds, so each icon is
        // given its minimum size before being set.
        icCryptoDrawable = if (friendInfo != null && friendInfo!!.isEncrypted) getDrawable(R.drawable.ic_encryption_13dp) else null//左边
        if (icCryptoDrawable != null) {
            icCryptoDrawable?.bounds = Rect(0, 0, icCryptoDrawable!!.minimumWidth, icCryptoDrawable!!.minimumHeight)
        }
        setTitleDrawable()
        initSession()
    }

    /**
     * Shows a bell on the title's right when ToggleHelper reports the room muted. Both this and
     * setTitleCryptoDrawable finish through setTitleDrawable, so the lock and the bell keep each
     * other.
     */
    private fun setRightDrawable() {
        if (ToggleHelper.isMute(ROOM_ID)) {
            bellDrawable = getDrawable(R.drawable.ic_bell_12dp)
            if (bellDrawable != null) {
                bellDrawable?.bounds = Rect(0, 0, bellDrawable!!.minimumWidth, bellDrawable!!.minimumHeight)
            }
        } else {
            bellDrawable = null
        }
        setTitleDrawable()
    }

    private fun setTitleDrawable() {
        titleContent?.setCompoundDrawables(icCryptoDrawable, null, bellDrawable, null)
    }

    /**
     * Re-opens the keyboard 300 ms later, and only when isSoftOpen is true.
     */
    private fun showKeyBoard() {
        if (isSoftOpen) {
            handler.postDelayed({ SoftInputHelper.openSoftKeyboard(chatInput) }, 300)
        }
    }

    /**
     * Created on first access. The avatar passed is the one friendInfo had at that moment, and
     * later changes to friendInfo do not change that argument.
     */
    private val chatAdapter by lazy {
        ChatAdapter(this, friendInfo?.avatar)

    }

    /**
     * onLoadMore calls getLaterMessages only while this is true. A short page from
     * getLaterMessages clears it, and while true it also holds back live inserts in type 2 mode.
     */
    private var isRequestLoadMore = false
    private var loadMoreIndex = 0
    private var isFirst = true
    /**
     * 是否显示时间
     *
     * @param nextTimestamp 上一次的时间戳
     * @param nowTimeStamp  现在的时间戳
     */
    private fun isDisplayTime(nextTimestamp: Long, nowTimeStamp: Long): Boolean {
        val nextTime = nextTimestamp / 1000 //相差300秒会显示时间
        val nowTime = nowTimeStamp / 1000
        return nowTime - nextTime > 5 * 60
    }


    private fun showChatMessageDialog(position: Int, message: ChatMessage, activity: Activity) {
        // Messages whose messageId is not a valid long get no menu.
        if (!StringUtils.isValidLong(message.messageId)) return
        // The long-press menu depends on the message type, on whether isDisplay allows a recall,
        // and on encryption. Encrypted chats offer only delete plus recall or cancel, and play for
        // videos. Call records always get delete and cancel.
        val items = when (message.type) {
            "text" -> {
                if (isDisplay(message)) {
                    //如果是加密聊天只显示删除和撤回
                    if (friendInfo?.isEncrypted == true) {
                        mutableListOf(getString(R.string.delete), getString(R.string.recall))
                    } else {
                        mutableListOf(getString(R.string.copy), getString(R.string.delete), getString(R.string.favorite), getString(R.string.recall), getString(R.string.forward), getString(R.string.multiSelect))
                    }
                } else {
                    if (friendInfo?.isEncrypted == true) {
                        mutableListOf(getString(R.string.delete), getString(R.string.cancel))
                    } else {
                        mutableListOf(getString(R.string.copy), getString(R.string.delete), getString(R.string.favorite), getString(R.string.forward), getString(R.string.multiSelect))
                    }
                }
            }

            "article" -> {
                if (isDisplay(message)) {
                    if (friendInfo?.isEncrypted == true) {
                        mutableListOf(getString(R.string.delete), getString(R.string.recall))
                    } else {
                        mutableListOf(getString(R.string.delete), getString(R.string.recall), getString(R.string.favorite), getString(R.string.forward), getString(R.string.multiSelect))
                    }
                } else {
                    if (friendInfo?.isEncrypted == true) {
                        mutableListOf(getString(R.string.delete), getString(R.string.cancel))
                    } else {
                        mutableListOf(getString(R.string.delete), getString(R.string.favorite), getString(R.string.forward), getString(R.string.multiSelect))
                    }
                }
            }

            "video" -> {
                if (isDisplay(message)) {
                    if (friendInfo?.isEncrypted == true) {
                        mutableListOf(getString(R.string.slient_play), getString(R.string.recall), getString(R.string.delete))
                    } else {
                        mutableListOf(getString(R.string.slient_play), getString(R.string.forward), getString(R.string.favorite), getString(R.string.delete), getString(R.string.recall), getString(R.string.multiSelect))
                    }
                } else {
                    if (friendInfo?.isEncrypted == true) {
                        mutableListOf(getString(R.string.slient_play), getString(R.string.delete))
                    } else {
                        mutableListOf(getString(R.string.slient_play), getString(R.string.forward), getString(R.string.favorite), getString(R.string.delete), getString(R.string.multiSelect))
                    }
                }
            }

            MessageType.IMAGE.type, MessageType.LOCATION.type, MessageType.AUDIO.type, MessageType.FILE.type -> {
                if (isDisplay(message)) {
                    if (friendInfo?.isEncrypted == true) {
                        mutableListOf(getString(R.string.recall), getString(R.string.delete))
                    } else {
                        mutableListOf(getString(R.string.recall), getString(R.string.forward), getString(R.string.favorite), getString(R.string.delete), getString(R.string.multiSelect))
                    }
                } else {
                    if (friendInfo?.isEncrypted == true) {
                        mutableListOf(getString(R.string.delete), getString(R.string.cancel))
                    } else {
                        mutableListOf(getString(R.string.forward), getString(R.string.favorite), getString(R.string.delete), getString(R.string.multiSelect))
                    }
                }
            }

            "rtc_video", "rtc_audio" -> mutableListOf(getString(R.string.delete), getString(R.string.cancel))

            else -> {
                if (isDisplay(message)) {
                    if (friendInfo?.isEncrypted == true) {
                        mutableListOf(getString(R.string.recall), getString(R.string.delete))
                    } else {
                        mutableListOf(getString(R.string.recall), getString(R.string.forward), getString(R.string.delete), getString(R.string.multiSelect))
                    }
                } else {
                    if (friendInfo?.isEncrypted == true) {
                        mutableListOf(getString(R.string.delete), getString(R.string.cancel))
                    } else {
                        mutableListOf(getString(R.string.forward), getString(R.string.delete), getString(R.string.multiSelect))
                    }
                }
            }
        }
        // Room "100008" never offers favorite.
        if (ROOM_ID == "100008") {
            items.remove(getString(R.string.favorite))
        }
        // The same items array goes to the dialog and to the listener, because the listener maps
        // the tapped index back to the label through that array.
        alertDialog = DialogHelper.showItemsChooseDialog(activity, items.toTypedArray(), DialogItemClickListener(items.toTypedArray(), position, message, ""))
        alertDialog!!.show()
        if (message.type == "image") {
            // For images, the local file is scanned for QR codes. When a result shorter than 100
            // characters is found, the dialog is rebuilt with a scan item in second place that
            // carries the first such result.
            QrCode.decodeQRCode(message.local_path).addListener { result ->
                runOnUiThread {
                    if (result != null && result.isNotEmpty()) {
                        val array = result.filter { it.isNotEmpty() && it.length < 100 }
                        if (array.isEmpty()) {
                            return@runOnUiThread
                        }
                        alertDialog?.dismiss()
                        items.add(1, getString(R.string.scan_qr_coed_in_image))
                        alertDialog = DialogHelper.showItemsChooseDialog(activity, items.toTypedArray(), DialogItemClickListener(items.toTypedArray(), position, message, array[0]))

                        alertDialog!!.show()

                    }
                }
            }
        }


    }

    internal var alertDialog: AlertDialog? = null

    /**
     * A recall is offered only for the current user's own messages that
     * ChatHelper.isDisplayWithDraw still accepts for their timestamp. userInfo must be non-null.
     */
    private fun isDisplay(message: ChatMessage): Boolean = ChatHelper.isDisplayWithDraw(message.timestamp) && message.sender == userInfo!!.id

    /**
     * Actions are picked by comparing the tapped label with the string resources, so each label
     * has to stay unique within the menu.
     */
    internal inner class DialogItemClickListener constructor(private val strs: Array<String>, private val position: Int, internal val message: ChatMessage, private val result: String) : DialogInterface.OnClickListener {
        override
        fun onClick(dialog: DialogInterface, which: Int) {
            val str = strs[which]
            when {
                str == getString(R.string.copy) -> {
                    val clipData = ClipData.newPlainText(null, chatAdapter.data[position].content)
                    (getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(clipData)
                }
                // Delete finds the message again with indexOf, so rows added since the dialog
                // opened do not shift which message is removed. A message no longer in the list is
                // skipped.
                str == getString(R.string.delete) -> chatAdapter.data.indexOf(message).let { if (it != -1) deleteMessage(it) }
                str == getString(R.string.recall) ->
                    DialogHelper.showSimpleDialog(this@ChatActivity, getString(R.string.sure_withdraw), DialogInterface.OnClickListener { _, _ ->
                        sendWithdrawMessage(message)
                    }
                    ).show()
                str == getString(R.string.favorite) -> addFavorite(message)
                str == getString(R.string.forward) -> ForwardLinkActivity.start(this@ChatActivity, message)
                str == getString(R.string.multiSelect) -> { //多选
                    chatAdapter.setMultiSelectOff(true)
                }
                // The thumbnail view is passed only if the row is on screen. Otherwise
                // PreviewActivity gets null for it.
                str == getString(R.string.slient_play) -> {
                    var holderView: ImageView? = null
                    val indexOfFirst = chatAdapter.data.indexOf(message)
                    if (indexOfFirst != -1) {
                        linearLayoutManager?.findViewByPosition(indexOfFirst)?.let {
                            holderView = it.findViewById<ImageView>(R.id.ivImage)
                        }
                    }
                    PreviewActivity.start(this@ChatActivity, message.messageId, holderView, true)
                }
                str == getString(R.string.scan_qr_coed_in_image) -> Router.decodeQRCodeStart(this@ChatActivity, result)
            }

            dialog.dismiss()
        }
    }

    /**
     * Load-more fetches newer rows only while isRequestLoadMore is set. Otherwise the animation is
     * simply ended.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        if (isRequestLoadMore) {
            getLaterMessages()
        } else {
            refreshLayout.finishLoadMore()
        }
    }


    /**
     * Storage permissions are requested first. Card, text and article messages are stored as
     * text-type collections and all other types as media. The row is saved locally before upData
     * is called with null.
     */
    fun addFavorite(message: ChatMessage) {
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(object : Consumer<Boolean> {
                    @Throws(Exception::class)
                    override fun accept(aBoolean: Boolean) {
                        if (aBoolean) {
                            val collection = Collection()
                            collection.content = message.content
                            collection.sender = message.sender
                            collection.senderName = message.userName
                            collection.editor = AppSharePre.getPersonalInfo().id
                            collection.local_path = message.local_path
                            collection.timestamp = System.currentTimeMillis()
                            when (message.type) {
                                "card", "text", "article" -> collection.type = Collection.TEXT_TYPE
                                else -> collection.type = Collection.MEDIA_TYPE
                            }
                            collection.save()
                            collection.upData(null)
                            ToastUtils.getInstance().shortToast(R.string.favorite_success_tips)
                        } else {
                            ToastUtils.getInstance().shortToast(R.string.please_agree_file_permissions)
                        }
                    }
                })

    }


    /**
     * The up arrow closes things in order: first an attached input panel (collapsing the bar),
     * then the keyboard, and only then the screen.
     */
    private fun actionBackUp() {
        if (rootLinearLayout?.currentInput != null) {
            rootLinearLayout.hideAttachedInput(true) //隐藏底部信息
            llChatBar.collapse()
        } else if (softInputOpen) {
            SoftInputHelper.closeSoftKeyboard(chatInput)
        } else {
            onBackPressed()
        }
    }

    /**
     * Deletes softly: isDelete becomes "1" on every row with this backId, or with this messageId
     * when there is no backId. Deleting the only message empties the conversation preview and asks
     * the chat list to drop it. Deleting the newest (position 0) makes the next message the
     * preview. The list is redrawn after 200 ms.
     */
    fun deleteMessage(position: Int) {
        val mMessageList = chatAdapter.data
        //删除数据库消息
        if (!TextUtils.isEmpty(mMessageList[position].backId)) {
            ChatMessage().apply {
                setIsDelete("1")
                updateAll("backid=?", mMessageList[position].backId)
            }
        } else {
            ChatMessage().apply {
                setIsDelete("1")
                updateAll("messageid=?", mMessageList[position].messageId)
            }
        }
        //去找会话，找到后把会话信息做更新,刷新数组
        val conversation = ConversationDao.getConversation(ROOM_ID)
        if (conversation != null && mMessageList.size > 0) {
            if (mMessageList.size == 1) {
                conversation.content = ""
                EventBus.getDefault().post(MessageEvent("chatFragment", "deleteConversation").apply {
                    this.conversation = conversation
                })
            } else {
                if (position == 0) {
                    mMessageList[position + 1].also {
                        MessageHelper.receiveNewsMessage(it, false, true, false)
                    }
                }
            }
        }
        mMessageList.removeAt(position)
        handler.postDelayed({
            chatAdapter.notifyDataSetChanged()
        }, 200)
    }


    /**
     * Same database and conversation updates as deleteMessage(position), but the caller's method
     * runs at once in place of the delayed redraw.
     */
    fun deleteMessage(position: Int, method: () -> Unit) {
        val mMessageList = chatAdapter.data
        //删除数据库消息
        if (!TextUtils.isEmpty(mMessageList[position].backId)) {
            ChatMessage().apply {
                setIsDelete("1")
                updateAll("backid=?", mMessageList[position].backId)
            }
        } else {
            ChatMessage().apply {
                setIsDelete("1")
                updateAll("messageid=?", mMessageList[position].messageId)
            }
        }
        //去找会话，找到后把会话信息做更新,刷新数组
        val conversation = ConversationDao.getConversation(ROOM_ID)
        if (conversation != null && mMessageList.size > 0) {
            if (mMessageList.size == 1) {
                conversation.content = ""
                EventBus.getDefault().post(MessageEvent("chatFragment", "deleteConversation").apply {
                    this.conversation = conversation
                })
            } else {
                if (position == 0) {
                    mMessageList[position + 1].also {
                        MessageHelper.receiveNewsMessage(it, false, true, false)
                    }
                }
            }
        }
        mMessageList.removeAt(position)
        method()
    }


    /**
     * Shows the multi-select action bar in place of the input bar, closing the keyboard first.
     */
    fun showMultiMenu(isShow: Boolean) {
        if (isShow) {
            if (SoftInputHelper.isSHowKeyboard(this@ChatActivity, chatInput)) {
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
        ivMultiChatForward.setOnClickListener(multiForwardClick)
        ivMultiChatCollection.setOnClickListener(multiCollectionClick)
        ivMultiChatDel.setOnClickListener(MultiDelClick(this))
    }


    override fun onBackPressed() {
        // While multi-select is open, back only leaves it. Otherwise the draft is saved and the
        // conversation returned before the screen closes.
        if (chatAdapter != null && chatAdapter.isOpenMultiSelect) {
            chatAdapter.setMultiSelectOff(false)
            return
        }
        saveDraft()
        if (conversation != null) {
            setResult(Activity.RESULT_OK, Intent().putExtra("result", conversation as Serializable))
        }
        super.onBackPressed()
    }

    override fun isNormal() = true


    /**
     * Rooms where isNotInputLayout holds hide the input bar but still set it up. Temporary chats
     * do not expand it.
     */
    private fun initInputItem() {
        if (GenerateRecordUtils.isNotInputLayout(ROOM_ID)) {
            llChatBar.visibility = View.GONE
        }
        llChatBar.initEmoji(this,mapView, rootLinearLayout)
        //操作语音结果
        llChatBar.setFinishRecorderCallBack(object : AudioRecorderButton.AudioFinishRecorderCallBack {
            // A finished voice recording becomes a file message with its duration in whole seconds
            // (the float is truncated) and its level measures as JSON. It is saved before sending,
            // and isNoSend is passed on to the message.
            override fun onFinish(seconds: Float, path: String, measures: List<Double>, isNoSend: Boolean) {
                val file = File(path)
                val message = ChatHelper.createFileMessage(file, ROOM_ID ?:"", friendInfo?.friend_id, seconds.toLong())
                message.setMeasureInfo(GsonHelper.toJson(measures))
                message.isNoSend = isNoSend
                message.replaceSave()
                sendUtils?.sendMessageThree(MessageType.AUDIO, message, false)
            }
        })

        llChatBar.setChatMore(ChatMoreItemClickListener(llChatBar,this@ChatActivity))

        llChatBar.setInputBarListener(InputBarListenerImpl(this@ChatActivity))

        //监听键盘变化
        KeyboardUtil(this@ChatActivity).setOnKeyboardChangeListener(KeyboardChangeListenerImpl(llChatBar,this@ChatActivity))

        if (!isTmp) {
            llChatBar.expand()
        }

    }

    /**
     * Resends through the same path as a first send, with the resend flag set to true.
     */
    fun reSendMessage(type: MessageType, message: ChatMessage) {
        sendUtils?.sendMessageThree(type,message,true)
    }

    /**
     * 返回底部
     */
    internal fun scrollPosition() {
        handler.postDelayed({ linearLayoutManager?.scrollToPosition(0) }, 300)
    }

    /**
     * 滚动到底部
     */
    internal fun scrollPositionPost() {
        linearLayoutManager?.scrollToPosition(0)
    }

    /**
     * Skipped once when the screen was opened with the pull flag, and always for system official
     * rooms. The request for this room is sent when the socket is connected. Otherwise it is
     * queued under flag "1002" unless such a request is already waiting, and a reconnect is
     * started.
     */
    private fun getOfflineMessage() {
        if (isPullOfflineMessage) {
            isPullOfflineMessage = false
            return
        } else if (GenerateRecordUtils.isSystemOfficial(ROOM_ID)) {
            return
        }
        doAsync {
            val map = CommonRequest(Common.All_OFF_LINE_MSG.value, RequestHelper.generateRequest().requestId, CommonRequest.Priority(arrayListOf(ROOM_ID), MessageHelper.identityKey))
            val json = GsonHelper.toJson(map)
            val manager = SocketHelper.getDefault()
            if (manager != null && manager.isConnect) {
                SocketHelper.getDefault()?.send(json)
            } else {
                if (!WaitingMessageDao.offlineMsgAllExist()) {
                    WaitingMessageDao.saveMessageFromJsonFlag(json, "1002")
                }
                SocketHelper.reconnect()
            }
        }

    }

    fun addInMessageIds(list: List<ChatMessage>) {
        list.forEach {
            if (!messageIds!!.contains(it.messageId)) {
                messageIds!!.add(it.messageId)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        llChatBar.reset() //重置input按钮
        SoftInputHelper.closeSoftKeyboard(this)
        chatAdapter.unregisterSensor()
        saveDraft()
    }


    /**
     * 发送撤回
     */
    fun sendWithdrawMessage(chatMessage: ChatMessage) {
        chatMessage.type = MessageType.WITHDRAW.type
        chatMessage.content = (getString(R.string.you2) + getString(R.string.chehui_tips))
        chatMessage.userName = userInfo?.name
        chatMessage.save()
        sendUtils?.sendMessageLast(chatMessage)
    }

    fun unReadMessageVisibility() = isReadMessage

    /**
     * Runs findVisibleInitTask after 500 ms, so the list has been laid out when it checks which
     * rows are visible.
     */
    internal fun findVisibleInit(unReadCount: Int) {
        handler.postDelayed(findVisibleInitTask(this, unReadCount), 500)
    }


    /**
     * Reads older rows before minTimestamp, newest first, from offset index. For example, a full
     * page of 30 moves index up by 30 and keeps paging on, while 12 rows move it up by 12 and stop
     * further refreshes.
     */
    private fun getPreviousMessages() {
        DataSupport
                .where("roomid=? and timestamp<? and isDelete=?", ROOM_ID, "" + minTimestamp, 0.toString())
                .order("timestamp desc")
                .offset(index)
                .limit(30)
                .findAsync(ChatMessage::class.java)
                .listen(object : FindMultiCallback {
                    override fun <T> onFinish(pageList: List<T>) {
                        chat_srl_refresh.finishRefresh()
                        if (pageList.isNotEmpty()) {
                            if (pageList.size < LIMIT_LOAD_COUNT) {
                                isRequestData = false
                                index += pageList.size
                            } else {
                                isRequestData = true
                                index += LIMIT_LOAD_COUNT
                            }
                            chatAdapter.addAll(pageList as MutableList<ChatMessage>)
                            setMessageIds(pageList)
                            chatAdapter.notifyDataSetChanged()
                        }
                    }
                })
    }

    /**
     * Reads the next page of rows newer than maxTimestamp in ascending order. The page is reversed
     * so its newest row comes first, then inserted at index 0 to match the adapter's newest-first
     * order. The query runs on the calling thread.
     */
    private fun getLaterMessages() {
        val datas = DataSupport
                .where("roomid=? and isDelete=? and timestamp > ?", ROOM_ID, 0.toString(), "" + maxTimestamp)
                .order("timestamp asc")
                .offset(loadMoreIndex)
                .limit(LIMIT_LOAD_COUNT)
                .find(ChatMessage::class.java)
        chat_srl_refresh.finishRefresh()
        if (datas.isNotEmpty()) {
            if (datas.size < LIMIT_LOAD_COUNT) {
                isRequestLoadMore = false
                loadMoreIndex += datas.size
            } else {
                isRequestLoadMore = true
                loadMoreIndex += LIMIT_LOAD_COUNT
            }
            datas.reverse()
            chatAdapter.addAll(0, datas)
            setMessageIds(datas)
            chatAdapter.notifyDataSetChanged()
            scrollPositionPost()
        }
        chat_srl_refresh.finishLoadMore()
    }


    var isSoftOpen = false

    var softInputOpen = false
    /**
     * Raw screen coordinates of the last touch-down, updated in dispatchTouchEvent before the
     * event reaches any view.
     */
    val point by lazy { Point() }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            point.x = ev.rawX.toInt()
            point.y = ev.rawY.toInt()
            chatAdapter.clearSelectAll()
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * The adapter's sensor is registered here and released in onStop. Offline messages are pulled
     * on each start in NORMAL_TYPE only.
     */
    override fun onStart() {
        super.onStart()
        chatAdapter.registerSensor()
        /**
         * 打开则拉取离线消息
         */
        if (type == NORMAL_TYPE) {
            getOfflineMessage()
        }
    }


    private var isTmp = false


}
