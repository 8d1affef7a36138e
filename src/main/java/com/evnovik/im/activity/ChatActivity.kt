/*
 * Runs a one-to-one chat screen. It resolves the room from intent extras and pages stored
 * ChatMessage rows from LitePal into a reversed RecyclerView. It sends text, audio, media and
 * control messages through SendUtils, and applies live EventBus MessageEvents to the adapter.
 * onCreate reads the launch type; initView then resolves friendInfo and ROOM_ID before anything
 * queries by room, and loadData picks a loader by type. The loaders share the paging cursors
 * index, loadMoreIndex, minTimestamp and maxTimestamp, and register with EventBus after their
 * first page. Toggling encryption swaps ROOM_ID between roomId and cryptoRoomId, rebuilds
 * SendUtils and reloads the list.
 */
package com.evnovik.im.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Editable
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

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tbruyelle.rxpermissions2.RxPermissions

import com.scwang.smart.refresh.header.ClassicsHeader
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.vanniktech.emoji.EmojiEditText
import com.evnovik.im.R
import com.evnovik.im.adapter.ChatAdapter
import com.evnovik.im.application.MyApplication
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.formatUserName
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.listener.Callback
import com.evnovik.im.common.listener.ListenableFuture
import com.evnovik.im.common.listener.OnItemLongClickListener
import com.evnovik.im.common.matisse.GlideEngine
import com.evnovik.im.common.matisse.Item
import com.evnovik.im.common.matisse.Matisse
import com.evnovik.im.common.matisse.MimeType
import com.evnovik.im.common.net.CryptoInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.CommonHelper
import com.evnovik.im.common.utils.CryptoToggle
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.utils.Formatter
import com.evnovik.im.common.utils.GenerateRecordUtils
import com.evnovik.im.common.utils.GsonHelper
import com.evnovik.im.common.utils.KeyboardUtil
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.utils.SoundPlayUtils
import com.evnovik.im.common.utils.StringUtils
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.common.utils.ViewUtil
import com.evnovik.im.common.widget.AudioRecorderButton
import com.evnovik.im.common.widget.FileThumbnailView
import com.evnovik.im.common.widget.InputBarLayout
import com.evnovik.im.common.widget.ThumbnailView
import com.evnovik.im.common.widget.WrapContentLinearLayoutManager
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.IdentityRecords
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ConnectState
import com.evnovik.im.core.model.FavoriteAddResponse
import com.evnovik.im.core.model.FileRecentInfo
import com.evnovik.im.core.model.InputEnum
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.core.model.RtcMessageStatus
import com.evnovik.im.core.model.RtcModel
import com.evnovik.im.core.model.SystemPushStatus
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.core.response.FriendCryptoResponse
import com.evnovik.im.core.utils.DeleteUtils
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.ChatMsgDelHelper
import com.evnovik.im.adapter.ChatHost
import com.evnovik.im.helper.MessageHelper
import com.evnovik.im.helper.Router
import com.evnovik.im.helper.SendUtils
import com.evnovik.im.helper.ToggleHelper
import com.evnovik.im.utils.QrCode
import com.evnovik.im.views.DownloadDialog

import kotlinx.android.synthetic.main.activity_chat.*

import java.io.File
import java.util.ArrayList
import java.util.HashSet
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

/**
 * Adapter position 0 holds the newest message, because every query orders by timestamp desc and
 * the layout manager is reversed, so scrolling to position 0 shows the latest message.
 * Pull-to-refresh loads older pages and load-more loads newer pages in range mode. The ChatHost
 * overrides supply delete, resend, download and multi-select handling.
 */
class ChatActivity : BaseToolbarActivity(), OnLoadMoreListener, OnRefreshListener, ChatHost {
    private var userInfo: UserInfo? = null
    /**
     * When the unread banner is showing and scrolling comes to rest, the banner hides once this
     * message's adapter position is at or below the last visible position.
     */
    internal var lastVisiMessage: ChatMessage? = null
    /**
     * True after a full later page (30 rows) came back in range mode, meaning newer rows may still
     * exist. While it is true in type 2, live updateMessage and updateMessageList events are
     * dropped.
     */
    private var isRequestLoadMore: Boolean = false
    /**
     * Keyboard state captured before the album or camera opens; showKeyBoard reopens the keyboard
     * from it when the album returns without a result.
     */
    private var isSoftOpen: Boolean = false
    /**
     * The long-press menu currently shown; it is replaced when a QR code is found in an image so
     * the new menu can dismiss the old one.
     */
    internal var alertDialog: AlertDialog? = null
    /**
     * Mute bell drawn after the title, set by setRightDrawable; null when the room is not muted.
     */
    private var bellDrawable: Drawable? = null
    /**
     * Updated by the KeyboardUtil listener; actionBackUp and the typing-indicator title both read
     * it.
     */
    private var softInputOpen = false
    private var badgeCount: Int = 0
    /**
     * Built on first use with friendInfo's avatar as it is at that moment, so initIntent must set
     * friendInfo before the adapter is first touched; a later reassignment of friendInfo does not
     * change this argument.
     */
    val chatAdapter: ChatAdapter by lazy {
        ChatAdapter(this, friendInfo?.avatar)
    }

    /**
     * Created in initIntent; until then the permission requests below do nothing, because every
     * call goes through ?.
     */
    private var rxPermissions: RxPermissions? = null
    internal var linearLayoutManager: WrapContentLinearLayoutManager? = null
    var friendInfo: FriendInfo? = null
    /**
     * The message a search opened on; loadSearchHistory scrolls to it after loading.
     */
    private var historyMessage: ChatMessage? = null
    /**
     * Stranger-chat mode from the isTmp extra. In this mode text messages carry the stranger route
     * and profile fields, the menu shows only a complaint action, drafts are not saved and
     * activity results are ignored.
     */
    private var isTmp = false
    /**
     * Offset for newest-first pages. It grows by the number of rows fetched, and initList and
     * clearRecoder reset it to 0. updateMessage sets it to the adapter size, so the next page
     * starts after rows that arrived live.
     */
    private var index = 0
    /**
     * Exclusive upper timestamp bound for getPreviousMessages in search and range modes;
     * loadSearchHistory moves it down to the oldest row it loaded.
     */
    private var minTimestamp = 0L
    /**
     * Offset for getLaterMessages, counted separately from index.
     */
    private var loadMoreIndex = 0
    /**
     * Exclusive lower timestamp bound for later pages in range mode, read from the maxTimes extra.
     */
    private var maxTimestamp = 0L
    /**
     * Room key used by every database query and event filter. It equals friendInfo.cryptoRoomId
     * when the friend is encrypted, otherwise friendInfo.roomId, or the roomId extra when no
     * friend was passed.
     */
    var ROOM_ID: String? = null
    /**
     * Set to false once an older page came back short; after that, pull-to-refresh only finishes
     * the spinner without querying.
     */
    private var isRequestData = true
    private val TAG = "ChatActivity"
    private var isReadMessage = false
    /**
     * Launch mode from the type extra. NORMAL_TYPE (-1) pages by offset from the newest,
     * SEARCH_TYPE (1) opens around a found message, and 2 opens the minTimes..maxTimes window with
     * load-more enabled.
     */
    private var type = NORMAL_TYPE
    /**
     * Created with the activity on the UI thread; used to defer adapter changes out of event
     * callbacks and to run delayed scrolls.
     */
    internal var handler = Handler()
    /**
     * Stays null when the screen was opened only by room id. Sends, read receipts and typing
     * states then do nothing, because every use goes through ?.
     */
    internal var sendUtils: SendUtils? = null
    private var loading = true

    private var conversation: Conversation? = null

    /**
     * Badge showing the unread count of other rooms; its background follows Theme.themePosition,
     * where 0 picks the green shape.
     */
    private val badgeView: TextView? by lazy {
        findViewById<TextView>(R.id.badgeView)?.apply {
            if (Theme.themePosition == 0) {
                setBackgroundResource(R.drawable.shape_chat_green_bg)
            } else {
                setBackgroundResource(R.drawable.shape_chat_green_bg_blue)
            }
        }
    }

    /**
     * The input field inside llChatBar, resolved on first use after the layout is set.
     */
    private val chatInput: EmojiEditText by lazy {
        llChatBar.chatInput
    }

    /**
     * Posted 4 seconds after a text change to tell the peer that typing stopped; every new change
     * removes the pending post first.
     */
    private val inputRunnable = Runnable {
        sendUtils?.sendEnteringMessage(InputEnum.CANCEL_INPUT)
    }
    /**
     * The no-network dialog, kept so a later connect_state event can cancel it.
     */
    private var dialog: AlertDialog? = null

    private var isFirst = true
    /**
     * Menu items kept from onCreateOptionsMenu so changeMenuIcon can update the crypto icon later;
     * they stay null in stranger and other-type rooms.
     */
    private var itemVideo: MenuItem? = null
    private var itemVoice: MenuItem? = null
    private var itemCrpto: MenuItem? = null
    /**
     * Ids of messages already in the list, used by updateMessage to skip duplicates. initIntent
     * creates it, and every `!!` read throws if it runs earlier.
     */
    private var messageIds: MutableSet<String>? = null

    companion object {
        const val SEARCH_TYPE = 1
        const val NORMAL_TYPE = -1
        /**
         * Page size for every database page; a page shorter than this marks the end of that
         * direction.
         */
        private const val LIMIT_LOAD_COUNT = 30
        /**
         * Request code of the Matisse picker, handled in onActivityResult.
         */
        private const val REQUEST_CODE_CHOOSE = 23
        /**
         * Request code whose OK result carries a FileRecentInfo under the "result" extra.
         */
        private var PICK_DOCUMENT = 103
        private const val ROOM_ID_KEY = "roomId"
        private const val PULL_OFFLINE_MESSAGE = "pull_offline_message"
        /**
         * Opens the screen by room id only; friendInfo then stays null, and the title and avatar
         * are built from the room id alone.
         */
        fun initIntent(context: Context, roomId: String) = Intent(context, ChatActivity::class.java)
                .putExtra(ROOM_ID_KEY, roomId)

        fun initIntent(context: Context, friendInfo: FriendInfo) = Intent(context, ChatActivity::class.java)
                .putExtra("friendInfoList", friendInfo)

        /**
         * @param pullMessage 是否拉取离线消息
         */
        fun start(context: Context?, friendInfo: FriendInfo, pullMessage: Boolean) {
            context?.startActivity(initIntent(context, friendInfo).putExtra(PULL_OFFLINE_MESSAGE, pullMessage))
        }

        /**
         * Launch for a stranger chat; the isTmp flag switches on the complaint menu and the
         * no-draft behaviour.
         */
        fun initIntent(context: Context, friendInfo: FriendInfo, isTmp: Boolean) =
                Intent(context, ChatActivity::class.java)
                        .putExtra("friendInfoList", friendInfo)
                        .putExtra("isTmp", isTmp)

        fun start(context: Context?, friendInfo: FriendInfo) {
            context?.startActivity(initIntent(context, friendInfo))
        }

        fun start(context: Context, message: ChatMessage, friendRoom: FriendInfo?) {
            // Asks MyApplication to close any open chat activity, then opens this one in
            // SEARCH_TYPE positioned on the given message.
            MyApplication.closeChatActivity()
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("type", ChatActivity.SEARCH_TYPE)
            intent.putExtra("message", message)
            intent.putExtra("friendInfoList", friendRoom)
            context.startActivity(intent)
        }

        fun start(context: Context, message: ChatMessage, roomId: String?) {
            MyApplication.closeChatActivity()
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra("type", ChatActivity.SEARCH_TYPE)
            intent.putExtra("message", message)
            intent.putExtra("roomId", roomId)
            context.startActivity(intent)
        }

        fun getRoomId(intent: Intent): String? {
            // Returns null when the extra is missing, rather than an empty string.
            if (intent.hasExtra(ROOM_ID_KEY)) {
                return intent.getStringExtra(ROOM_ID_KEY)
            }
            return null
        }
    }

    fun getIsTmp(): Boolean {
        return isTmp
    }

    override fun isNormal(): Boolean {
        return true
    }

    override fun getSupportActionBar(): ActionBar? {
        // Reports no support action bar; the title, avatar and back action are layout views that
        // initToolbar fills.
        return null
    }

    /**
     * 打开全局视频和语音
     */
    @SuppressLint("CheckResult")
    private fun call(type: String) {
        // Requests all of Constants.MANDATORY_PERMISSIONS at once. RxPermissions emits true only
        // when every one of them is granted, and only then is the call placed; otherwise a toast
        // asks for camera permission.
        rxPermissions?.request(*Constants.MANDATORY_PERMISSIONS)?.subscribe { status ->
            if (status) {
                sendVideoCalls(type)
            } else {
                ToastUtils.getInstance().shortToast(getString(R.string.please_agree_camera_permissions))
            }
        }
    }

    /**
     * 修改菜单图标
     */
    private fun changeMenuIcon() {
        // Shows one icon pair while the chat is plain and another once it is encrypted, each in a
        // green or blue variant chosen by themePosition. itemCrpto is null until the menu exists,
        // so calls made earlier do nothing.
        if (friendInfo != null && !friendInfo!!.isEncrypted) {
            itemCrpto?.setIcon(if (Theme.themePosition == 0) R.drawable.ic_crypto_new_message_16dp else R.drawable.ic_crypto_new_message_16dp_blue)
        } else {
            itemCrpto?.setIcon(if (Theme.themePosition == 0) R.drawable.ic_sheet_msg else R.drawable.ic_sheet_msg_blue)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Menu actions are ignored while multi-select is on. The crypto item first confirms
        // through CommonHelper.cryptoSettingCallback, then stops the adapter's sensor and toggles
        // encryption.
        if (!chatAdapter.isOpenMultiSelect()) {
            when {
                item.itemId == R.id.menu_item_video -> {
                    call("video")
                }
                item.itemId == R.id.menu_item_voice -> {
                    call("audio")
                }
                item.itemId == R.id.menu_item_crypto -> {
                    CommonHelper.cryptoSettingCallback(this, object : Callback() {
                        override fun onSuccess() {
                            chatAdapter.stopSensor(false)
                            startCryptoChat()
                        }
                    }, friendInfo?.isEncrypted, true)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var ret = false
        // The back key is routed to onBackPressed and returns false; any other key uses the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed()
        } else {
            ret = super.onKeyDown(keyCode, event)
        }
        return ret
    }

    override fun onBackPressed() {
        // A back press during multi-select only leaves multi-select. Otherwise the draft is saved
        // before finishing, and the conversation that saveDraft loaded, if any, is returned as the
        // "result" extra.
        if (chatAdapter.isOpenMultiSelect()) {
            chatAdapter.setMultiSelectOff(false)
            return
        }
        saveDraft()
        if (conversation != null) {
            setResult(Activity.RESULT_OK, Intent().putExtra("result", conversation))
        }
        super.onBackPressed()
    }

    fun multiItem(function: () -> Unit) {
        // Does nothing when nothing is selected. Otherwise the batch action runs only in
        // multi-select mode, and afterwards the selection is cleared and multi-select is turned
        // off.
        if (chatAdapter.multiData.isNullOrEmpty()) {
            return
        }

        if (chatAdapter.isOpenMultiSelect()) {
            function()
        }
        chatAdapter.multiData.clear()

        if (chatAdapter.isOpenMultiSelect()) {
            chatAdapter.setMultiSelectOff(false)
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Pull-down loads older messages. Search and range modes page below minTimestamp; normal
        // mode pages by offset from the newest.
        if (isRequestData) {

            if (type == SEARCH_TYPE || type == 2) {
                getPreviousMessages()
            } else {
                getHistoryFromDatabase(false)
            }
        } else {
            refreshLayout.finishRefresh()
        }
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Registered only in range mode (type 2); it just finishes the spinner once a later page
        // has come back short.
        if (isRequestLoadMore) {
            getLaterMessages()
        } else {
            refreshLayout.finishLoadMore()
        }
    }

    override fun initView() {

        // Order matters here. initIntent sets friendInfo, ROOM_ID and messageIds, which the
        // toolbar, badge, input bar, unread query and loaders all read. initToolbar sets isTmp
        // before initInputItem decides whether to expand the chat bar.
        initIntent()
        initToolbar()

        setRightDrawable()

        setTitleCryptoDrawable()

        showBadgeView(true)

        llTitleContent?.setOnClickListener {
            if (GenerateRecordUtils.isNotInputLayout(ROOM_ID)) return@setOnClickListener

            FriendInfoActivity.start(this@ChatActivity, friendInfo)
        }
        actionBack?.setOnClickListener {
            actionBackUp()
        }

        initInputItem()

        initMultiView()

        initSystemView()

        // reverseLayout with stackFromEnd keeps position 0 at the bottom, matching the
        // newest-first order of the data.
        linearLayoutManager = WrapContentLinearLayoutManager(this).apply { orientation = LinearLayoutManager.VERTICAL }
        linearLayoutManager?.reverseLayout = true
        linearLayoutManager?.stackFromEnd = true
        chatRecyclerView.layoutManager = linearLayoutManager

        chatAdapter.setOnChildClickListener(object : ChatAdapter.OnChildClickListener {
            override fun onItemClick(view: View, type: String) {
                when (type) {
                    "video", "audio" -> call(type)
                }
            }

            // During multi-select a tapped row is passed to putMultiData; any tap also hides an
            // open keyboard.
            override fun onRootViewClick(item: ChatMessage) {
                if (chatAdapter.isOpenMultiSelect()) {
                    chatAdapter.putMultiData(item)
                }
                if (SoftInputHelper.isSHowKeyboard(this@ChatActivity, chatInput)) {
                    SoftInputHelper.closeSoftKeyboard(chatInput)
                }
            }

        })


        // With no item animator, inserts, removals and full notifies from live events redraw
        // without animation.
        chatRecyclerView.itemAnimator = null

        // Finds one unread message from someone else in this room and, if there is one, marks it
        // with a LastSeenHeader decoration. onDestroy resets unReadMessage on every row of the
        // room.
        val unReadMessage = DataSupport.where("sender != ? and unReadMessage = 1 and roomId=? and isDelete = 0",
                AppSharePre.getId(), ROOM_ID)
                .findFirst(ChatMessage::class.java)
        if (unReadMessage != null) {
            val lastSeenHeader = ChatAdapter.LastSeenHeader(chatAdapter, unReadMessage.messageId)
            chatRecyclerView.addItemDecoration(lastSeenHeader)
        }
        // Any scroll-state change clears the text selection. At rest, the unread banner hides once
        // lastVisiMessage is at or below the last visible position: with it at position 12 and
        // positions 0..15 visible, 12 <= 15 hides the banner. While dragging or settling, the
        // keyboard is closed.
        chatRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                chatAdapter.clearSelectAll()
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (flUnreadMessages.visibility == View.VISIBLE) {
                        val lastIndex = chatAdapter.data.indexOf(lastVisiMessage)
                        if (lastIndex != -1) {
                            if (lastIndex <= (linearLayoutManager?.findLastVisibleItemPosition() ?: 0)) {
                                flUnreadMessages.visibility = View.GONE
                            }
                        }
                    }
                } else {
                    if (SoftInputHelper.isSHowKeyboard(this@ChatActivity, chatInput)) {
                        SoftInputHelper.closeSoftKeyboard(this@ChatActivity)
                    }
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                if (type != -1) {
                    return
                }
            }
        })
        chatRecyclerView.adapter = chatAdapter

        // Load-more for newer rows is enabled only in range mode, where the loaded window ends at
        // maxTimestamp; in the other modes the newest rows already sit at position 0.
        if (type == 2) {
            findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).setEnableLoadMore(true)
            findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).setOnLoadMoreListener(this)
        } else {
            findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).setEnableLoadMore(false)
        }
        findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).setRefreshHeader(ClassicsHeader(this))
        findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).setOnRefreshListener(this)

        // Picks a loader by type; some loaders fill the adapter off the UI thread and post the
        // notify back.
        loadData()

        // A long press opens the per-message menu, except during multi-select.
        chatAdapter.setOnItemLongClickListener(object : OnItemLongClickListener {
            override fun onItemLongClick(view: View?, position: Int) {

                if (!chatAdapter.isOpenMultiSelect()) {
                    val chatMessage = chatAdapter.getItem(position)
                    showChatMessageDialog(position, chatMessage, this@ChatActivity)
                }
            }
        })

        // A chatDraft extra prefills the input and focuses it.
        val draft = intent?.getStringExtra("chatDraft")
        if (!TextUtils.isEmpty(draft)) {
            chatInput.setText(draft)
            chatInput.requestFocus()
        }
        // Opening the room resets its conversation counters, then read receipts go out through
        // sendUtils.
        clearUnreadMessage()

        if (isTmp) {
            tmpChatInitView()
        }
        sendReadMessage()
    }

    private fun initMultiView() {
        // The three multi-select buttons are bound to listener classes that receive this activity.
        findViewById<ImageView>(R.id.ivMultiChatCollection).setOnClickListener(MultiFavoriteClickListener(this))
        findViewById<ImageView>(R.id.ivMultiChatForward).setOnClickListener(MultiSelectClickListener(this))
        findViewById<ImageView>(R.id.ivMultiChatDel).setOnClickListener(MultiDeleteClickListener(this))
    }

    private fun initInputItem() {

        // Rooms for which GenerateRecordUtils.isNotInputLayout is true hide the input bar, and the
        // official-account notification room shows the system bar instead.
        if (GenerateRecordUtils.isNotInputLayout(ROOM_ID)) {
            llChatBar?.visibility = View.GONE

            if (GenerateRecordUtils.isOfficialAccountNotification(ROOM_ID)) {
                llChatSystem?.visibility = View.VISIBLE
            }
        }

        llChatBar?.also { bar ->
            bar.initEmoji(this, mapView, rootLinearLayout)
            bar.setFinishRecorderCallBack(object : AudioRecorderButton.AudioFinishRecorderCallBack {
                // Builds an audio file message whose duration is whole seconds, because
                // seconds.toLong() drops the fraction (3.9 becomes 3). It stores loc as JSON in
                // measureInfo, saves the row and sends it. When sendUtils reports a crypto room,
                // nothing is sent from here.
                override fun onFinish(seconds: Float, filePath: String, loc: MutableList<Double>, isNoSe: Boolean) {
                    if (sendUtils?.isCryptoRoom() ?: false) {
                        return
                    }

                    val file = ChatHelper.createFileMessage(File(filePath), ROOM_ID
                            ?: "", friendInfo?.friend_id, seconds.toLong())
                    file.measureInfo = GsonHelper.toJson(loc)
                    file.isNoSend = isNoSe
                    file.replaceSave()

                    sendUtils?.sendMessageThree(MessageType.AUDIO, file, false)

                }
            })
            bar.setChatMore(ChatMoreAction(this))
            bar.setInputBarListener(object : InputBarLayout.InputBarListener {
                // Sends ENTERING and schedules CANCEL_INPUT 4000 ms later. Removing the earlier
                // callback first means the cancel follows the last change that reaches here, not
                // the first.
                @SingleClick(3000L)
                private fun sendEnteringMessage() {
                    llChatBar?.removeCallbacks(inputRunnable)
                    sendUtils?.sendEnteringMessage(InputEnum.ENTERING)
                    llChatBar?.postDelayed(inputRunnable, 4 * 1000)
                }

                // Opening the more panel or the emoji panel clears the text selection and scrolls
                // to the newest message; the emoji path waits 300 ms through scrollPosition.
                override fun onChatMoreClick() {
                    chatAdapter.clearSelectAll()
                    scrollPositionPost()
                }

                override fun onChatEmojiClick() {

                    chatAdapter.clearSelectAll()
                    scrollPosition()
                }

                override fun afterTextChanged(s: Editable?) {
                    sendEnteringMessage()
                }

                @SuppressLint("CheckResult")
                override fun onChatCameraClick() {
                    // Needs camera, storage-write and audio permissions. The keyboard state is
                    // saved first for showKeyBoard, and MediaRecorderActivity receives the room,
                    // peer id and encryption flag.
                    rxPermissions?.request(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                            ?.subscribe { status ->
                                if (status) {
                                    isSoftOpen = SoftInputHelper.isSHowKeyboard(this@ChatActivity, chatInput)
                                    MediaRecorderActivity.start(this@ChatActivity, ROOM_ID, friendInfo?.friend_id, friendInfo?.isEncrypted
                                            ?: false)
                                }
                            }
                }

                @SuppressLint("CheckResult")
                override fun onChatAlbumClick() {
                    // The picker allows up to 9 items of any type and originals up to 10 * 1024 *
                    // 1024 = 10,485,760 bytes, and it receives the encryption flag; the result
                    // returns under REQUEST_CODE_CHOOSE.
                    rxPermissions?.request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            ?.subscribe({ status ->
                                if (status) {
                                    isSoftOpen = SoftInputHelper.isSHowKeyboard(this@ChatActivity, chatInput)
                                    Matisse.from(this@ChatActivity)
                                            .choose(MimeType.ofAll(), false)
                                            .countable(false)
                                            .maxOriginalSize(10 * 1024 * 1024)
                                            .originalEnable(true)
                                            .theme(R.style.Matisse_Zhihu)
                                            .crypto(friendInfo?.isEncrypted ?: false)
                                            .maxSelectable(9)
                                            .imageEngine(GlideEngine())
                                            .forResult(REQUEST_CODE_CHOOSE)
                                }
                            })

                }

                override fun onOperate() {
                    chatAdapter.clearSelectAll()
                    scrollPositionPost()
                }

                // Plain text goes out through sendMessageThree. In stranger mode the message also
                // carries the stranger route, the friend's uid, and the local user's name, avatar
                // and sex from AppSharePre. A crypto room sends nothing from here.
                override fun sendTextMessage(text: String) {

                    if (sendUtils?.isCryptoRoom() ?: false) {
                        return
                    }

                    val chatMessage = ChatHelper.createTextMessage(text, friendInfo?.friend_id, ROOM_ID)
                    if (isTmp) {
                        chatMessage.route = "stranger"
                        chatMessage.userName = AppSharePre.getPersonalInfo()?.name
                        chatMessage.avatar = AppSharePre.getPersonalInfo()?.avatar
                        chatMessage.uid = friendInfo?.uid
                        chatMessage.sex = AppSharePre.getPersonalInfo()?.sex
                    }
                    sendUtils?.sendMessageThree(MessageType.TEXT, chatMessage, false)
                }
            })


        }

        // Tracks keyboard visibility. A reported height of 0 is ignored; a nonzero height that
        // differs from rootLinearLayout's current one is applied to it and stored with
        // DisplayUtils.saveInputHeight.
        KeyboardUtil(this).setOnKeyboardChangeListener(object : KeyboardUtil.OnKeyboardChangeListener {
            override fun onKeyboardChange(isKeyboardShow: Boolean, keyboardHeight: Int) {
                softInputOpen = isKeyboardShow

                if (keyboardHeight == 0) return

                if (keyboardHeight != rootLinearLayout.keyboardHeight) {
                    rootLinearLayout.setKeyboardHeight(keyboardHeight)
                    DisplayUtils.saveInputHeight(keyboardHeight)
                }
            }
        })
        // Stranger mode leaves the chat bar collapsed; tmpChatInitView applies its own style
        // afterwards.
        if (!isTmp) {
            llChatBar?.expand()
        }
    }

    private fun clearUnreadMessage() {
        // Resets onlineMessage and msgNum on this room's conversation and tells the main screen
        // through updateMessage. When no conversation exists the save is skipped, but the event is
        // still posted.
        val messages = ConversationDao.getConversation(ROOM_ID)
        messages?.setToDefault("onlineMessage")
        messages?.setToDefault("msgNum")
        messages?.replaceSave()

        EventBus.getDefault().post(MessageEvent("mainActivity", "updateMessage", null))
    }

    private fun initSystemView() {
        tvSystem.setOnClickListener {
            SystemNoticeHistoryActivity.start(this@ChatActivity)
        }
    }

    private fun getLaterMessages() {
        // Loads, on the UI thread, rows newer than maxTimestamp ordered newest first from offset
        // loadMoreIndex, and adds them at position 0. A 30-row page keeps load-more on and moves
        // loadMoreIndex by 30; a 7-row page turns it off and moves it by 7. An empty page changes
        // nothing but still finishes both spinners.
        var messages = DataSupport.where("roomid=? and isDelete=? and timestamp > ?", ROOM_ID,
                0.toString(), maxTimestamp.toString())
                .order("timestamp desc")
                .offset(loadMoreIndex)
                .limit(LIMIT_LOAD_COUNT)
                .find(ChatMessage::class.java)
        findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).finishRefresh()

        if (messages.size > 0) {
            if (messages.size < LIMIT_LOAD_COUNT) {
                isRequestLoadMore = false
                loadMoreIndex += messages.size
            } else {
                isRequestLoadMore = true
                loadMoreIndex += LIMIT_LOAD_COUNT
            }
            chatAdapter.addAll(0, messages)
            setMessageIds(messages!!)
            chatAdapter.notifyDataSetChanged()
            scrollPositionPost()
        }
        findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).finishLoadMore()
    }


    fun setMessageIds(datas: List<ChatMessage>?) {
        // A null list does nothing; a set already drops duplicates, so the contains check only
        // skips the add.
        datas?.forEach {
            if (!messageIds!!.contains(it.messageId)) {
                messageIds!!.add(it.messageId)
            }
        }
    }


    /**
     * Raw screen coordinates of the latest touch-down, filled by dispatchTouchEvent and exposed
     * through ChatHost.
     */
    override val point: Point by lazy { Point() }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch-down anywhere in the window records the point and clears the adapter's text
        // selection before normal dispatch.
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN) {
            point.x = ev.rawX.toInt()
            point.y = ev.rawY.toInt()
            chatAdapter.clearSelectAll()
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun initList() {
        // Re-enables refresh, resets paging, empties the adapter and loads the first page as an
        // initial load. It runs on the first open in normal mode, after a room switch in
        // cryptoInit, and after an encrypted friend's record is cleared.
        findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).setEnableRefresh(true)
        isRequestData = true
        index = 0

        // The size must be read before clear, or notifyItemRangeRemoved would report zero removed
        // items.
        val size = chatAdapter.data.size
        /**
         * 清除数据
         */
        chatAdapter.data.clear()
        chatAdapter.notifyItemRangeRemoved(0, size)

        getHistoryFromDatabase(true)
    }

    private fun getPreviousMessages() {
        // Pages rows older than minTimestamp from offset index through LitePal's async finder.
        // Results are appended at the end, which the reversed layout shows at the top, and paging
        // follows the same 30-row rule as the other loaders.
        var messages = DataSupport.where("roomid=? and timestamp<? and isDelete=?", ROOM_ID, minTimestamp.toString(), 0.toString())
                .order("timestamp desc")
                .offset(index)
                .limit(LIMIT_LOAD_COUNT)
                .findAsync(ChatMessage::class.java)

        messages.listen(object : FindMultiCallback {
            override fun <T> onFinish(t: MutableList<T>) {
                chat_srl_refresh.finishRefresh()
                if (t.isNotEmpty()) {
                    val size = t.size
                    if (size < LIMIT_LOAD_COUNT) {
                        isRequestData = false
                        index += t.size
                    } else {
                        isRequestData = true
                        index += LIMIT_LOAD_COUNT
                    }
                    // An unchecked cast; the finder was asked for ChatMessage rows.
                    chatAdapter.addAll(t as List<ChatMessage>)
                    setMessageIds(t)
                    chatAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    private fun getHistoryFromDatabase(isInit: Boolean) {
        // Queries the next newest-first page off the UI thread and applies it on the UI thread. On
        // an initial load into an empty adapter, when sendUtils exists and the room is not a
        // crypto room, ChatHelper.addEncryptTips gets the page before display. Initial loads then
        // scroll to the newest message after 300 ms.
        doAsync {
            val messages = DataSupport.where("roomid=? and isDelete=?", ROOM_ID, 0.toString())
                    .order("timestamp desc")
                    .offset(index)
                    .limit(LIMIT_LOAD_COUNT)
                    .find(ChatMessage::class.java)

            runOnUiThread {
                findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).finishRefresh()
                if (messages.size != 0) {
                    if (messages.size < LIMIT_LOAD_COUNT) {
                        isRequestData = false
                        index += messages.size
                    } else {
                        isRequestData = true
                        index += LIMIT_LOAD_COUNT
                    }
                    if (chatAdapter.itemCount == 0 && isInit && sendUtils?.isCryptoRoom() == false) {
                        ChatHelper.addEncryptTips(messages, ROOM_ID)
                    }
                    chatAdapter.addAll(messages)
                    setMessageIds(messages)
                    chatAdapter.notifyDataSetChanged()
                    chatAdapter.putMultiWhenNewsCome(null)

                    if (isInit) {
                        scrollPosition()
                    }
                }
            }
            // Runs on the worker thread once the UI update is queued. Every page load reaches this
            // point, so initEventBus checks isRegistered, because EventBus throws when the same
            // subscriber registers twice.
            initEventBus()
        }
    }

    private fun sendVideoCalls(type: String) {
        // Without a network connection it shows a dialog and stops. CryptoToggle.isContinues with
        // the encryption flag can also stop the call. Otherwise ChatHelper builds the RtcModel
        // from the friend and VoipActivity starts; nothing happens when friendInfo is null.
        if (!NetworkUtil.checkNet(this@ChatActivity)) {
            DialogHelper.showSimpleDialog(this@ChatActivity, getString(R.string.network_not_available_now_check_network), DismissDialogListener, false).show()
            return
        }

        if (CryptoToggle.isContinues(friendInfo?.isEncrypted ?: false)) {
            return
        }
        friendInfo?.let {
            val rtcModel = ChatHelper.getRtcModelParam(type, it)
            VoipActivity.start(this, rtcModel)
        }
    }

    private fun getRtcModelParam(type: String): RtcModel {
        val receivers = ArrayList<String>()
        receivers.add(friendInfo?.friend_id ?: "")
        val rtcModel = RtcModel()
        rtcModel.roomId = ROOM_ID
        rtcModel.chatType = "single"
        rtcModel.type = type
        rtcModel.sender = userInfo?.token
        rtcModel.receivers = receivers
        rtcModel.chatType = "single"
        rtcModel.cmd = "call"
        if (friendInfo?.isEncrypted == true) {
            val records = DataSupport.where("address=?", friendInfo?.friend_id).findFirst(IdentityRecords::class.java)
            rtcModel.remoteIdentityKey = records?.key
        }
        return rtcModel
    }

    fun initEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    private fun loadData() {
        // Type values other than these three load nothing and leave EventBus unregistered.
        when (type) {
            SEARCH_TYPE -> {
                loadSearchHistory()
            }
            -1 -> {
                initList()
            }
            2 -> {
                loadHistory()
            }
        }
    }

    private fun loadHistory() {
        // Range mode. It reads the minTimes and maxTimes extras (both default to -1), loads that
        // window through MessageDao, then fills the adapter on the UI thread and chains
        // loadHistoryMore.
        doAsync {
            minTimestamp = intent.getLongExtra("minTimes", -1L)
            maxTimestamp = intent.getLongExtra("maxTimes", -1L)
            val messages = MessageDao.getHistoryMessage(ROOM_ID, minTimestamp, maxTimestamp)
            runOnUiThread {
                chatAdapter.addAll(messages)
                setMessageIds(messages!!)
                chatAdapter.notifyDataSetChanged()
                loadHistoryMore()
            }
            initEventBus()
        }
    }


    private fun loadHistoryMore() {
        // Adds rows after maxTimestamp at position 0, then scrolls to the last position, which in
        // the reversed layout is the oldest row at the top.
        doAsync {
            val laterMessages = MessageDao.getHistoryMessageFromChat(ROOM_ID, maxTimestamp)
            runOnUiThread {
                chatAdapter.addAll(0, laterMessages)
                setMessageIds(laterMessages!!)
                chatAdapter.notifyDataSetChanged()
                linearLayoutManager?.scrollToPosition(chatAdapter.itemCount - 1)
            }
        }
    }

    private fun loadSearchHistory() {
        // Search mode, centred on the passed message. It marks the expiry start for the room,
        // loads rows around the message's timestamp with both MessageDao calls, and moves
        // minTimestamp to the last row of the limited list so pull-down continues below it.
        // Without a message extra nothing loads and EventBus stays unregistered.
        doAsync {
            if (intent.hasExtra("message")) {
                historyMessage = intent.getSerializableExtra("message") as ChatMessage
                minTimestamp = historyMessage?.timestamp ?: 0L
                MessageDao.updateExpiresStart(ROOM_ID, userInfo?.id)
                val messages = MessageDao.getHistoryMessageFromChat(ROOM_ID, minTimestamp)
                val limitMessages = MessageDao.getHistoryMessageFromChatLimit(ROOM_ID, minTimestamp)
                if (limitMessages != null && !limitMessages.isEmpty()) {
                    minTimestamp = limitMessages[limitMessages.size - 1].timestamp
                }
                chatAdapter.addAll(messages)
                chatAdapter.addAll(limitMessages)
                runOnUiThread {
                    chatAdapter.notifyDataSetChanged()
                    // indexOf relies on ChatMessage equality; -1 leaves the list at its default
                    // position.
                    val position = chatAdapter.data.indexOf(historyMessage)
                    if (position != -1) {
                        linearLayoutManager?.scrollToPosition(position)
                    }
                }
                initEventBus()
            }
        }
    }

    /**
     * 滚动到最新一条消息
     */
    fun scrollPositionPost() {
        // Position 0 is the newest message because the layout is reversed.
        linearLayoutManager?.scrollToPosition(0)
    }

    private fun scrollPosition() {
        // Same scroll as scrollPositionPost, run 300 ms later on the handler.
        handler.postDelayed({
            linearLayoutManager?.scrollToPosition(0)
        }, 300)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // type must be read before the loaders run; a missing extra gives -1, the normal mode.
        type = this.intent.getIntExtra("type", -1);
        setContentView(R.layout.activity_chat)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Rooms for which GenerateRecordUtils.isOtherType is true get no menu. Stranger chats get
        // only a complaint text action styled in code. Other rooms inflate the themed video menu
        // and keep the item references for changeMenuIcon.
        if (GenerateRecordUtils.isOtherType(ROOM_ID)) {
            return super.onCreateOptionsMenu(menu)
        }
        if (isTmp) {
            menuInflater.inflate(R.menu.menu_complaint, menu)

            val menuComplaintList = menu.findItem(R.id.menu_item_complaint)
            val complaint = (menuComplaintList?.actionView as TextView).apply {
                val paddingTop = DisplayUtils.dp2px(this@ChatActivity, 10f)
                val paddingEnd = DisplayUtils.dp2px(this@ChatActivity, 20f)
                setPadding(paddingEnd, paddingTop, paddingEnd, paddingTop)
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


    override fun onDestroy() {
        super.onDestroy()
        // Releases the adapter and SendUtils, stops EventBus delivery, then clears the unread flag
        // on every row of the room.
        chatAdapter.release()
        sendUtils?.onCleared()
        EventBus.getDefault().unregister(this)
        changeMessageModeToFailed()
    }

    /**
     * 将本房间的消息标记为已读
     */
    private fun changeMessageModeToFailed() {
        // A blank ChatMessage with only unReadMessage set serves as an update template; LitePal's
        // updateAll writes that assigned field to every row that matches the room id.
        val staleMessage = ChatMessage()
        staleMessage.unReadMessage = "0"
        staleMessage.updateAll("roomid=?", ROOM_ID)
    }

    override fun onStop() {
        super.onStop()

        // Leaving the screen tells the peer that typing stopped, resets the chat bar, hides the
        // keyboard, stops the adapter sensor and saves the draft.
        sendCancelInput()
        llChatBar?.reset()
        SoftInputHelper.closeSoftKeyboard(this@ChatActivity)

        chatAdapter.stopSensor(true)
        saveDraft()
    }

    override fun onPause() {
        super.onPause()
        llChatBar?.endAudio()
    }

    private fun saveDraft() {
        if (isTmp) return
        // Trims characters at or below a space from both ends, so "  hi\n" becomes "hi". A new
        // conversation row is created only when there is draft text; an empty draft clears the
        // draft and its time on an existing row. Unread counters are reset either way, and the
        // loaded row stays in conversation for the result in onBackPressed.
        val messages = chatInput.text!!.toString().trim { it <= ' ' }
        conversation = DataSupport.where("roomid=?", ROOM_ID).findFirst(Conversation::class.java)
        if (!TextUtils.isEmpty(messages)) {
            if (conversation == null) {
                conversation = Conversation().apply {
                    roomId = ROOM_ID
                    chatType = "single"
                    avatar = friendInfo?.avatar
                    name = friendInfo?.showname
                }
            }
            conversation?.draft = messages
        } else {
            conversation?.draft = ""
        }
        conversation?.setToDefault("onlineMessage")
        conversation?.setToDefault("msgNum")
        if (TextUtils.isEmpty(messages)) {
            conversation?.cancelDraftTime()
        } else {
            conversation?.updateDraftTime()
        }
        conversation?.replaceSave()
    }

    override fun onStart() {
        super.onStart()
        chatAdapter.registerSensor()
    }

    private fun tmpChatInitView() {
        with(llChatBar) {
            tmpStyle()
        }
    }

    private fun showChatMessageDialog(position: Int, message: ChatMessage, activity: Activity) {
        // No menu appears when messageId does not parse as a long, or when ft equals 2. The menu
        // then depends on message type, encryption and isDisplay: an encrypted message offers only
        // recall, or no menu at all when recall is not allowed.
        if (StringUtils.isValidLong(message.messageId) == false) {
            return
        }

        if (message.ft == 2) {
            return
        }
        val isCrypto = message.isCrypto
        // For example, a plain image the user sent inside the recall window gets recall, forward,
        // favorite, delete and multi-select, while the same image from the peer gets forward,
        // favorite, delete and multi-select. Call records (rtc_video, rtc_audio) always offer
        // delete and cancel.
        var strs = when {
            message.type == "video" -> {
                if (isDisplay(message)) {
                    if (isCrypto) {
                        mutableListOf(getString(R.string.recall))
                    } else {
                        mutableListOf(getString(R.string.slient_play), getString(R.string.forward), getString(R.string.favorite), getString(R.string.delete), getString(R.string.recall), getString(R.string.multiSelect))
                    }
                } else {
                    if (isCrypto) {
                        return
                    } else {
                        mutableListOf(getString(R.string.slient_play), getString(R.string.forward), getString(R.string.favorite), getString(R.string.delete), getString(R.string.multiSelect))
                    }
                }
            }
            message.type == MessageType.ARTICLE.type
                    || message.type == MessageType.COLLECTION.type
                    || message.type == MessageType.IMAGE.type
                    || message.type == MessageType.LOCATION.type
                    || message.type == MessageType.AUDIO.type
                    || message.type == MessageType.FILE.type -> {
                if (isDisplay(message)) {
                    if (isCrypto) {
                        mutableListOf(getString(R.string.recall))
                    } else {
                        mutableListOf(getString(R.string.recall), getString(R.string.forward), getString(R.string.favorite), getString(R.string.delete), getString(R.string.multiSelect))
                    }
                } else {
                    if (isCrypto) {
                        return
                    } else {
                        mutableListOf(getString(R.string.forward), getString(R.string.favorite), getString(R.string.delete), getString(R.string.multiSelect))
                    }
                }
            }
            message.type == "rtc_video" || message.type == "rtc_audio" -> {
                mutableListOf(getString(R.string.delete), getString(R.string.cancel))
            }
            else -> {
                if (isDisplay(message)) {
                    if (isCrypto) {
                        mutableListOf(getString(R.string.recall))
                    } else {
                        mutableListOf(getString(R.string.recall), getString(R.string.forward), getString(R.string.delete), getString(R.string.multiSelect))
                    }
                } else {
                    if (isCrypto) {
                        return
                    } else {
                        mutableListOf(getString(R.string.forward), getString(R.string.delete), getString(R.string.multiSelect))
                    }
                }
            }
        }


        /**
         * 该房间不显示收藏与撤回
         */
        if (ROOM_ID == "100008") {
            strs.remove(getString(R.string.favorite))
            strs.remove(getString(R.string.recall))
        }
        // MessageMenuListener matches choices by label text, because the order of the list differs
        // by type.
        alertDialog = DialogHelper.showItemsChooseDialog(activity,
                strs.toTypedArray(),
                MessageMenuListener(strs.toTypedArray(), position, message, ""))
        alertDialog!!.show()

        // Images are scanned for a QR code from local_path, falling back to image_path. When a
        // code decodes in a non-encrypted message, the open menu is replaced by one with the scan
        // option inserted at index 2, and the decoded text is passed along. For example, [recall,
        // forward, favorite, delete, multi] becomes [recall, forward, scan, favorite, delete,
        // multi].
        if (message.type == "image") {
            val path = if (message.local_path.isNullOrEmpty()) {
                if (message.image_path.isNullOrEmpty()) {
                    ""
                } else {
                    message.image_path
                }
            } else {
                message.local_path
            }

            // 图片中识别出二维码时，菜单中加入扫码选项
            QrCode.decodeQRCode(path).addListener(object : ListenableFuture.Listener<String> {
                override fun onFailure(e: ExecutionException) {}
                override fun onSuccess(result: String) = runOnUiThread {
                    if (!isCrypto && !result.isNullOrEmpty()) {
                        strs.add(2, getString(R.string.scan_qr_coed_in_image))
                        alertDialog?.dismiss()
                        alertDialog = DialogHelper.showItemsChooseDialog(activity,
                                strs.toTypedArray(),
                                MessageMenuListener(strs.toTypedArray(), position, message, result))
                        alertDialog?.show()
                    }
                }
            })

        }
    }

    override fun showDeleteDialog(position: Int, message: ChatMessage) {
        // Messages that ChatMsgDelHelper allows, outside stranger mode, offer two choices from
        // R.array.delete_message. Choice 0 sends a DELETE copy to the peer; choice 1 deletes
        // locally after re-finding the message's current index, because live inserts at 0 can
        // shift rows while the dialog is open. Any other message is deleted locally at the given
        // position.
        if (ChatMsgDelHelper.supportDelete(message) && !isTmp) {
            val strs = resources.getStringArray(R.array.delete_message)
            DialogHelper.showItemsChooseDialog(this,
                    strs,
                    DialogInterface.OnClickListener { _, which ->
                        when (which) {
                            0 -> {
                                sendDeleteMessage(message)
                            }
                            1 -> {
                                chatAdapter.data.indexOf(message).let { if (it != -1) deleteMessage(it) }
                            }
                        }
                    }).show()
        } else {
            deleteMessage(position)
        }
    }

    override fun showDownloadDialog(chatMessage: ChatMessage, tag: String, isForward: Boolean) {
        // Shows DownloadDialog with the message, tag and forward flag; the menu's forward action
        // passes "forward" and true.
        DownloadDialog.newInstance(chatMessage, tag, isForward).show(supportFragmentManager, "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignored entirely in stranger mode. Otherwise the unread counters reset, then the request
        // code picks the branch: picked media or a picked document is sent through SendUtils,
        // unless the room is a crypto room.
        if (isTmp) return
        clearUnreadMessage()
        when {
            requestCode == REQUEST_CODE_CHOOSE && resultCode == Activity.RESULT_OK -> {
                val imgs: List<Item> = Matisse.obtainItemResult(data)
                if (sendUtils?.isCryptoRoom() ?: false) {
                    return
                }
                sendUtils?.createFileMessage(imgs)
            }
            // Reached only for a non-OK picker result, since the branch above takes the OK case;
            // it reopens the keyboard if it was open before.
            requestCode == REQUEST_CODE_CHOOSE -> {
                showKeyBoard()
            }
            requestCode == PICK_DOCUMENT && resultCode == Activity.RESULT_OK -> {

                if (data == null) return

                if (sendUtils?.isCryptoRoom() ?: false) {
                    return
                }

                val recentInfo = data.getParcelableExtra<Parcelable>("result") as FileRecentInfo?

                if (recentInfo != null) {
                    sendUtils?.createFileSendMessage(recentInfo)
                }
            }
            // Coming back from FriendInfoActivity redraws the mute bell. RESULT_OK carries a
            // changed friend and runs cryptoInit, which may switch rooms and reloads. Result 1
            // only sets the title and redraws, unless the friend is encrypted and is_clear_record
            // is set, in which case the list reloads.
            requestCode == FriendInfoActivity.FRIEND_INFO_REQUEST_CODE -> {
                setRightDrawable()
                when (resultCode) {
                    RESULT_OK -> {
                        friendInfo = data!!.getSerializableExtra("friendInfoList") as FriendInfo
                        setChatTitle(friendInfo?.showname?.formatUserName(this, ROOM_ID)!!)
                        cryptoInit()
                    }
                    1 -> {
                        friendInfo = data?.getSerializableExtra("friendInfoList") as FriendInfo
                        setChatTitle(friendInfo?.showname?.formatUserName(this, ROOM_ID)!!)
                        chatAdapter.notifyDataSetChanged()

                        if (friendInfo?.isEncrypted == true && data!!.getBooleanExtra("is_clear_record", false)) {
                            initList()
                        }
                    }
                }
            }
        }
    }

    private fun cryptoInit() {

        // Derives ROOM_ID again from the encryption flag, replaces SendUtils, refreshes the menu
        // and title icons, then reloads the list for the new room. With isEncrypted true and
        // cryptoRoomId "c1", every later query and event filter uses "c1".
        if (friendInfo != null) {
            ROOM_ID = if (friendInfo!!.isEncrypted) friendInfo?.cryptoRoomId else friendInfo?.roomId
        }
        sendUtils = SendUtils(friendInfo)

        changeMenuIcon()

        setTitleCryptoDrawable()

        initList()
    }

    private fun setTitleCryptoDrawable() {

        // The crypto icon shows only when the friend is encrypted; a null friendInfo hides it. The
        // chat bar is given the room, the encryption state and scrollPositionPost as its scroll
        // callback, then the bell is redrawn and the window's secure flag set.
        if (ivCryptoIcon != null) {
            ivCryptoIcon?.isGone = friendInfo?.isEncrypted?.not() ?: true
        }

        llChatBar?.setRoomId(ROOM_ID, friendInfo?.isEncrypted ?: false, this::scrollPositionPost)

        setTitleDrawable()

        initSession()
    }

    override fun reSendMessage(type: MessageType, chatMessage: ChatMessage) {
        // The resend path passes true as the third argument, where normal sends pass false.
        sendUtils?.sendMessageThree(type, chatMessage, true)
    }

    private fun startCryptoChat() {
        // Turning encryption on without a cryptoRoomId first asks
        // CryptoInterface.beforeEndToEndChat for one, stores it and the response JSON on the
        // friend row, then switches. When an id is already known it switches at once. Both paths
        // then send read receipts for the new room. Turning encryption off only flips the flag and
        // reloads.
        if (friendInfo != null && !friendInfo!!.isEncrypted) {

            if (TextUtils.isEmpty(friendInfo?.cryptoRoomId)) {
                showLoadingPromptView()
                CryptoInterface.beforeEndToEndChat(friendInfo?.friend_id, object : BaseRequestCallback<FriendCryptoResponse>() {
                    override fun onFailure(code: Int?, message: String?) {
                        dismissPromptView()
                        ToastUtils.getInstance().shortToast(getString(R.string.initiation_failure))
                    }

                    override fun onSuccess(cryptoResponse: FriendCryptoResponse) {
                        friendInfo?.cryptoRoomId = cryptoResponse.enctryptRoomId
                        friendInfo?.publicKeyJson = GsonHelper.toJson(cryptoResponse)
                        friendInfo?.replaceSave()

                        friendInfo?.isEncrypted = true

                        cryptoInit()

                        sendReadMessage()

                        dismissPromptView()
                    }
                })
            } else {
                friendInfo?.isEncrypted = true

                cryptoInit()

                sendReadMessage()
            }
        } else {
            friendInfo?.isEncrypted = false
            cryptoInit()
        }
    }


    private fun initIntent() {
        //销毁群聊Activity
        MyApplication.closeGroupChatActivity()

        messageIds = HashSet()
        rxPermissions = RxPermissions(this)
        userInfo = AppSharePre.getPersonalInfo()
        if (intent.hasExtra("friendInfoList")) {
            friendInfo = intent.getSerializableExtra("friendInfoList") as FriendInfo
            sendUtils = SendUtils(friendInfo)
            ROOM_ID = if (friendInfo!!.isEncrypted) friendInfo?.cryptoRoomId else friendInfo?.roomId

        } else if (intent.hasExtra(ROOM_ID_KEY)) {
            ROOM_ID = getIntent().getStringExtra(ROOM_ID_KEY)
        }

        // Expired messages of the room are deleted from the database and through DeleteUtils; the
        // conversation list is refreshed only if at least one was removed.
        ROOM_ID?.let { roomId ->
            val listExpires = MessageDao.getExpiresMessages(roomId)
            listExpires.forEach { message ->
                message.delete()
                DeleteUtils.deleteMessage(message)
            }

            if (!listExpires.isEmpty()) {
                ROOM_ID?.let { EventBusUtils.updateConversation(it) }
            }
        }
    }

    private fun initToolbar() {
        title = ""
        // isTmp is read here, so anything that checks it must run after initToolbar. The title and
        // avatar come from friendInfo, or from the room id alone when only a roomId was given.
        isTmp = intent.getBooleanExtra("isTmp", false)

        ivChatAvatar?.isVisible = true
        if (friendInfo != null) {

            val name = friendInfo?.showname?.formatUserName(this, ROOM_ID)

            setChatTitle(name)

            ivChatAvatar?.loadAvatar(friendInfo?.avatar, ROOM_ID)

        } else {

            setChatTitle(Formatter.formatUserName(this, ROOM_ID, ""))

            ivChatAvatar?.loadAvatar("", ROOM_ID)

        }
    }


    private fun setChatTitle(name: String?) {

        // Null clears the title; otherwise StringUtils.dealEllipsisStr shortens the name with a
        // limit of 6.
        if (name == null) {
            titleContent?.text = ""
        } else {
            titleContent?.text = StringUtils.dealEllipsisStr(name, 6)
        }

    }

    private fun setTitleDrawable() {
        titleContent?.setCompoundDrawables(null, null, bellDrawable, null)
    }

    private fun setRightDrawable() {
        // Muted rooms show a bell after the title. Its bounds come from the drawable's minimum
        // size, because setCompoundDrawables draws nothing without bounds; rooms that are not
        // muted clear the bell.
        if (ToggleHelper.isMute(ROOM_ID)) {
            bellDrawable = getDrawable(R.drawable.ic_bell_12dp)
            bellDrawable?.setBounds(Rect(0, 0, bellDrawable?.minimumWidth ?: 0, bellDrawable?.minimumHeight
                    ?: 0))
        } else {
            bellDrawable = null
        }

        setTitleDrawable()
    }

    /**
     * 偏移最新未读消息
     */
    fun updateUnReadItem(newPosition: Int) {
        // Redraws the target row and the rows from 0 for newPosition items, then scrolls to the
        // newest.
        chatAdapter.notifyItemChanged(newPosition)
        chatAdapter.notifyItemRangeChanged(0, newPosition - 0)
        scrollPositionPost()
    }

    fun findVisibleInit(position: Int) {
        // Posts UnreadBannerUpdater for this position after 500 ms.
        handler.postDelayed(UnreadBannerUpdater(this, position), 500)
    }

    override fun unReadMessageVisibility(): Boolean {
        return isReadMessage
    }

    override fun showMultiMenu(visibility: Boolean) {
        // Swaps the input bar for the multi-select bar and hides the keyboard first; false
        // restores the input bar.
        if (visibility) {
            if (SoftInputHelper.isSHowKeyboard(this, chatInput)) {
                SoftInputHelper.closeSoftKeyboard(chatInput)
            }
            llChatBar?.visibility = View.GONE
            llChatMulti?.visibility = View.VISIBLE
        } else {
            llChatBar?.visibility = View.VISIBLE
            llChatMulti?.visibility = View.GONE
        }
    }

    @SuppressLint("CheckResult")
    override fun addFavorite(message: ChatMessage) {
        // A single-message favorite needs storage permissions, then goes through the list version.
        RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe { permission ->
                    if (permission) {
                        addFavorite(arrayListOf<ChatMessage>(message))
                    }
                }
    }

    internal fun addFavorite(list: ArrayList<ChatMessage>) {
        // Shows a loading prompt, sends the list to ChatInterface.addChatFavorite and dismisses
        // the prompt on success or failure.
        showLoadingPromptView()
        ChatInterface.addChatFavorite(list, 1, object : BaseRequestCallback<FavoriteAddResponse>() {
            override fun onFailure(code: Int?, message: String?) {
                super.onFailure(code, message)
                dismissPromptView()
            }

            override fun onSuccess(response: FavoriteAddResponse) {
                dismissPromptView()
            }
        })
    }

    private fun scrollBottom(message: ChatMessage) {
        // Scrolls to the newest message only when ViewUtil.isVisBottom reports the list is already
        // at the bottom, or when the message is the user's own, so reading older history is not
        // interrupted by incoming messages.
        if (ViewUtil.isVisBottom(chatRecyclerView)) {
            scrollPositionPost()
        } else {
            if (message.sender == userInfo?.id) {
                scrollPositionPost()
            }
        }
    }


    /**
     * 之前软键盘是打开的，则重新打开
     */
    private fun showKeyBoard() {
        if (isSoftOpen) {
            handler.postDelayed(Runnable { SoftInputHelper.openSoftKeyboard(chatInput) }, 300)
        }
    }


    /**
     * 发送离开状态
     */
    @SingleClick
    private fun sendCancelInput() {
        Log.e(TAG, "1869")
        // Called from onStop, so the peer's typing indicator ends when the screen leaves.
        sendUtils?.sendEnteringMessage(InputEnum.CANCEL_INPUT)
    }

    /**
     * 发送已读消息
     */
    private fun sendReadMessage() {
        sendUtils?.sendReadMessage()
    }

    private fun showBadgeView(isInit: Boolean = false) {

        // Counts unread messages outside this room through MessageHelper. A count of 0 hides the
        // badge and counts above 99 show "99+", so 150 shows "99+" and 42 shows "42". ROOM_ID must
        // be set, because the `!!` throws on null.
        badgeCount = MessageHelper.getUnReadNumOutSide(ROOM_ID!!)
        val bStr = if (badgeCount > 99) {
            "99+"
        } else {
            badgeCount.toString()
        }

        runOnUiThread {
            badgeView?.apply {
                isGone = (bStr == "0")
                text = bStr
            }
        }
    }

    fun deleteMessage(position: Int, function: () -> Unit) {
        // Marks rows deleted in the database by backId when it is present, otherwise by messageId,
        // so every row sharing that key is hit. The template goes to DeleteUtils.deleteMessage2;
        // then the conversation preview is updated, the row leaves the adapter and the callback
        // runs.
        val datas = chatAdapter.data
        if (!TextUtils.isEmpty((datas[position]).backId)) {
            ChatMessage().apply {
                isDelete = "1"
                updateAll("backid=?", datas[position].backId)
            }.also {
                DeleteUtils.deleteMessage2(it)
            }
        } else {
            ChatMessage().apply {
                isDelete = "1"
                updateAll("messageid=?", datas[position].messageId)
            }.also {
                DeleteUtils.deleteMessage2(it)
            }
        }

        val conversation = ConversationDao.getConversation(ROOM_ID)
        // Preview update: deleting the only message empties the conversation content, and deleting
        // the newest of several (position 0) hands the next one to
        // MessageHelper.receiveNewsMessage. Deleting an older row leaves the preview unchanged.
        if (conversation != null && datas.size > 0) {
            if (datas.size == 1) {
                conversation.content = ""
                conversation.replaceSave()
                EventBusUtils.updateConversation()
            } else {
                if (position == 0) {
                    MessageHelper.receiveNewsMessage(datas[position + 1], false, true)
                }
            }
        }
        chatAdapter.removeItem(position)
        function()
    }

    fun deleteMessage(position: Int) {
        deleteMessage(position) {

        }
    }

    internal fun isDisplay(chatMessage: ChatMessage): Boolean {
        // Recall is offered only for the user's own messages whose timestamp passes
        // ChatHelper.isDisplayWithDraw; userInfo must be loaded, because the `!!` throws
        // otherwise.
        if (ChatHelper.isDisplayWithDraw(chatMessage.timestamp)
                && chatMessage.sender == userInfo!!.id) {
            return true
        }
        return false
    }


    private fun isDisplayTime(time1: Long, time2: Long): Boolean {
        // True when time2 is more than 300 seconds after time1, with both millisecond values
        // truncated to seconds. 1,000,000 ms and 1,301,000 ms give 1000 s and 1301 s, a 301 s gap,
        // so the result is true; a gap of exactly 300 s gives false.
        return (TimeUnit.MILLISECONDS.toSeconds(time2) - TimeUnit.MILLISECONDS.toSeconds(time1)) > 5 * 60
    }

    /**
     * 先收起输入面板或软键盘，否则返回
     */
    private fun actionBackUp() {
        // An attached input panel is closed first, together with collapsing the chat bar; then an
        // open keyboard; only then does the screen go back.
        if (rootLinearLayout?.currentInput != null) {
            rootLinearLayout.hideAttachedInput(true)
            llChatBar?.collapse()
            return
        }
        if (softInputOpen) {
            SoftInputHelper.closeSoftKeyboard(chatInput)
        } else {
            onBackPressed()
        }
    }

    private fun initSession() {
        // FLAG_SECURE on encrypted chats keeps the window out of screenshots and non-secure
        // displays; plain chats clear it.
        if (friendInfo?.isEncrypted == true) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    /**
     * 消息长按菜单点击事件
     */
    inner class MessageMenuListener(private val strs: Array<String>, private val position: Int, private val message: ChatMessage, private val result: String) : DialogInterface.OnClickListener {

        /**
         * Resolves the chosen label from strs and dispatches on it. position and message are the
         * ones from long-press time, while silent play re-finds the message's current index to
         * pass its video frame view, or null, to PreviewActivity. Every choice dismisses the
         * dialog afterwards.
         */
        override fun onClick(dialog: DialogInterface, which: Int) {
            val cancel = strs[which]
            if (cancel == getString(R.string.copy)) {
                val clipData = ClipData.newPlainText(null, chatAdapter.data[position].content)
            } else if (cancel == getString(R.string.delete)) {
                showDeleteDialog(position, message)
            } else if (cancel == getString(R.string.recall)) {
                DialogHelper.showSimpleDialog(this@ChatActivity, getString(R.string.sure_withdraw),
                        DialogInterface.OnClickListener { di, _ ->
                            di.dismiss()
                            sendWithdrawMessage(message)
                        }).show()
            } else if (cancel == getString(R.string.favorite)) {
                addFavorite(message)
            } else if (cancel == getString(R.string.forward)) {
                // Forward checks the file first: when the content is ready, ForwardLinkActivity
                // starts; otherwise the download dialog opens in forward mode.
                ChatHelper.checkFileDownload(message, {
                    ForwardLinkActivity.start(this@ChatActivity, it)
                }, { _, _ ->
                    showDownloadDialog(message, "forward", true)
                }, {})
            } else if (cancel == getString(R.string.multiSelect)) {
                chatAdapter.setMultiSelectOff(true)
            } else if (cancel == getString(R.string.slient_play)) {
                val index = chatAdapter.data.indexOf(message)
                var view: ImageView? = null
                if (index != -1) {
                    view = linearLayoutManager?.findViewByPosition(index)?.findViewById<ImageView>(com.rendara.bluebean.R.id.ivVideoFrame)
                }
                PreviewActivity.start(this@ChatActivity, message.messageId, view, true)
            } else if (cancel == getString(R.string.scan_qr_coed_in_image)) {
                Router.decodeQRCodeStart(this@ChatActivity, result)
            }
            dialog.dismiss()
        }
    }

    fun sendDeleteMessage(message: ChatMessage) {
        // Sends a clone retyped as DELETE, with empty content and the sender's name, and leaves
        // the original row untouched.
        val messageSend = message.clone() as ChatMessage
        messageSend.type = MessageType.DELETE.type
        messageSend.content = ""
        messageSend.userName = userInfo?.name
        messageSend.fd = 0
        messageSend.expiresStart = 0L

        sendUtils?.sendMessageLast(messageSend)
    }

    override fun sendWithdrawMessage(message: ChatMessage) {
        // Unlike delete, withdraw rewrites the message itself: the type becomes WITHDRAW and the
        // content the localized recall notice, and the row is saved locally before sending.
        message.type = MessageType.WITHDRAW.type
        message.content = getString(R.string.you2) + getString(R.string.chehui_tips)
        message.userName = userInfo?.name
        message.fd = 0
        message.expiresStart = 0L
        message.save()
        sendUtils?.sendMessageLast(message)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEventReceiver(messageEvent: MessageEvent) {
        // Delivered on the main thread. Events addressed to GroupChatActivity only badge messages
        // from other rooms. Events addressed to chatActivity update this room's list, the typing
        // title, expiry timers, the connection dialog, offline reloads, clearing and download
        // progress.
        val target = messageEvent.target
        val behavior = messageEvent.behavior
        if (target == "GroupChatActivity") {
            when (behavior) {
                "updateMessage" -> {
                    val chatMessage = messageEvent.chatMessage!!
                    // The badge counts only messages from other rooms that are neither the user's
                    // own nor synced own sends, and whose room is not shielded.
                    if (chatMessage.roomid != ROOM_ID &&
                            chatMessage.route != SystemPushStatus.syncMySend.type &&
                            chatMessage.sender != userInfo?.id) {
                        val roomSetting = RoomSettingHelper.getRoomSetting(chatMessage.roomid)
                        if (roomSetting?.isShield != true) {
                            showBadgeView()
                        }
                    }
                }
            }
        }

        if (target == "chatActivity") {
            when (behavior) {
                "updateCurrentMessages" -> {
                    val item = messageEvent.chatMessage
                    if (item != null) {
                        if (item.roomid == ROOM_ID) {
                            // Row updates for this room are deferred to the handler through
                            // NotifyItemRunnable.
                            handler.post(NotifyItemRunnable(item, this))
                        }
                    }
                }
                "updateInputType" -> {
                    // The peer-typing title shows only while this device's keyboard is open; any
                    // other state restores the friend's name. friendInfo must be set, because the
                    // `!!` throws otherwise.
                    handler.post {
                        val inputModel = messageEvent.inputModel
                        inputModel?.let {
                            if (inputModel.roomId == ROOM_ID) {
                                if (softInputOpen) {
                                    if (inputModel.inTheInput == InputEnum.ENTERING.value) {
                                        setChatTitle(getString(R.string.typing_init, "..."))
                                    } else {
                                        setChatTitle(friendInfo?.showname?.formatUserName(this@ChatActivity, ROOM_ID)!!)

                                    }
                                } else {
                                    setChatTitle(friendInfo?.showname?.formatUserName(this@ChatActivity, ROOM_ID)!!)
                                }
                            }
                        }
                    }
                }
                "updateMessage" -> {
                    val item = messageEvent.chatMessage!!
                    Log.e("CheckData", "item.messageId:" + item.messageId + "  item.backId:" + item.backId)
                    if (item.roomid == ROOM_ID) {
                        // In range mode, while later pages remain, live messages are dropped so
                        // they do not appear ahead of rows that are not loaded yet.
                        if (type != -1 && type == 2) {
                            if (isRequestLoadMore) {
                                return
                            }
                        }
                        // A DELETE removes the last row with the same messageId.
                        if (item.type == MessageType.DELETE.type) {
                            val index = chatAdapter.data.indexOfLast {
                                it.messageId == item.messageId
                            }
                            if (index != -1) {
                                handler.post {
                                    chatAdapter.data.removeAt(index)
                                    chatAdapter.notifyItemRemoved(index)
                                    chatAdapter.putMultiWhenNewsCome(item)
                                }
                            }
                            return
                        }
                        // An id that is already listed is never inserted again; a WITHDRAW for a
                        // listed message replaces that row in place, found by indexOf.
                        if (messageIds!!.contains(item.messageId)) {
                            if (item.type == MessageType.WITHDRAW.type) {
                                val index = chatAdapter.data.indexOf(item)
                                if (index != -1) {
                                    handler.post {
                                        chatAdapter.data[index] = item
                                        chatAdapter.notifyItemChanged(index)
                                        chatAdapter.putMultiWhenNewsCome(item)
                                    }
                                }
                            }
                            return
                        }

                        // Records messageId, or backId when messageId is empty, except for system
                        // and resent messages; messageId is added after that in every case.
                        if (item.type != MessageType.SYSTEM.type && !item.isReSend) {
                            messageIds!!.add(item.messageId.isNullOrEmpty().let {
                                if (it) {
                                    item.backId
                                } else {
                                    item.messageId
                                }
                            })
                        }

                        messageIds!!.add(item.messageId)

                        if (item.type == MessageType.SYSTEM.type) {
                            if (item.isReSend) {
                                return
                            }
                        }
                        // Sends a read receipt for the incoming message before it is shown.
                        sendUtils?.sendReadMessage(item, userInfo?.id)

                        // Inserts at position 0 (the newest) and decides the time header. The
                        // header shows when the gap to the previous newest row exceeds 5 minutes,
                        // and always for the first message in an empty list. A previous row at
                        // 12:00:00 and a new one at 12:05:01 are 301 s apart, so the header shows;
                        // a new one at 12:04:30 gets none.
                        val count = chatAdapter.data.size
                        item.descrpiton = DataUtils.formatTimeBase(item.timestamp)
                        chatAdapter.data.add(0, item)
                        if (count > 0) {
                            val node = chatAdapter.data[0]
                            val nextNode = chatAdapter.data[1]
                            val time1 = nextNode.timestamp
                            val time2 = node.timestamp
                            if (isDisplayTime(time1, time2)) {
                                node.displayTime = true
                            }
                        } else {
                            item.displayTime = true
                        }

                        // index follows the list size, so the next offset page starts after
                        // everything shown, including live rows.
                        index = chatAdapter.data.size
                        run {
                            chatAdapter.notifyItemInserted(0)
                            chatAdapter.notifyItemRangeChanged(0, chatAdapter.data.size)
                            chatAdapter.putMultiWhenNewsCome(item)
                            scrollBottom(item)


                        }
                        // Call records with the RecordType_Black or RecordType_Delete status also
                        // produce a system message through ChatHelper, with true for the first and
                        // false for the second.
                        if (item.type.contains("rtc")) {
                            if (item.rtcStatus == RtcMessageStatus.RecordType_Black.type) {
                                ChatHelper.createBlockOrDeleteSystemMsg(true, item)
                            } else if (item.rtcStatus == RtcMessageStatus.RecordType_Delete.type) {
                                ChatHelper.createBlockOrDeleteSystemMsg(false, item)
                            }

                        }
                    } else {
                        // Messages for other rooms only update the badge; it is skipped for synced
                        // own sends, for room 100008, for the user's own sends and for shielded
                        // rooms.
                        if (item.route != SystemPushStatus.syncMySend.type && item.roomid != "100008") {
                            if (item.sender != userInfo?.id) {
                                val roomSetting = RoomSettingHelper.getRoomSetting(item.roomid)
                                if (roomSetting?.isShield == true) {
                                    return
                                }
                                showBadgeView()
                            }
                        }
                    }
                }
                "updateChatMessage" -> {
                    // Status updates for messages already listed. A DELETE removes the matching
                    // row. Own messages are looked up with ChatHelper.getChatMessage and play a
                    // sound: isReSend false redraws the row, and true copies the new messageId
                    // onto the listed row and re-adds it through notifyAdd. Peer messages go
                    // straight to notifyItem or notifyAdd, and every path then applies the
                    // scrollBottom rule.
                    val item = messageEvent.chatMessage
                    if (item.roomid == ROOM_ID) {
                        if (item.type == MessageType.DELETE.type) {
                            val chatMessage = ChatHelper.getChatMessage(chatAdapter.data, item)
                            if (chatMessage != null) {
                                handler.post {
                                    MyApplication.getInstance().notifier.messagePlay()
                                    SoundPlayUtils.messagePlay()

                                    val indexOf = chatAdapter.data.indexOf(item)
                                    if (indexOf != -1) {
                                        chatAdapter.data.removeAt(indexOf)
                                        chatAdapter.notifyItemRemoved(indexOf)
                                        chatAdapter.putMultiWhenNewsCome(item)
                                    }
                                    scrollBottom(item)
                                }
                            }
                            return
                        }
                        if (item.sender == userInfo?.id ?: null) {
                            val chatMessage = ChatHelper.getChatMessage(chatAdapter.data, item)
                            if (chatMessage != null) {
                                handler.post {
                                    MyApplication.getInstance().notifier.messagePlay()
                                    SoundPlayUtils.messagePlay()

                                    when (messageEvent.isReSend) {
                                        false -> {
                                            chatAdapter.notifyItem(chatMessage)
                                            chatAdapter.putMultiWhenNewsCome(chatMessage)
                                        }
                                        true -> {
                                            chatMessage.messageId = item.messageId
                                            chatAdapter.notifyAdd(chatMessage)
                                            chatAdapter.putMultiWhenNewsCome(chatMessage)
                                        }
                                    }
                                    scrollBottom(item)
                                }
                            }
                        } else {
                            handler.post {
                                when (messageEvent.isReSend) {
                                    false -> {
                                        chatAdapter.notifyItem(item)
                                        chatAdapter.putMultiWhenNewsCome(item)
                                    }
                                    true -> {
                                        chatAdapter.notifyAdd(item)
                                        chatAdapter.putMultiWhenNewsCome(item)
                                    }
                                }

                                scrollBottom(item)
                            }
                        }
                    }
                }
                "updateMessageList" -> {
                    val list = messageEvent.messages
                    // A batch for this room is added at position 0 and the list scrolls to the
                    // newest after 300 ms; the first item's room decides for the whole batch.
                    // Range mode drops the batch while later pages remain, as it does for single
                    // messages.
                    if (list.size > 0) {
                        val message = list[0]
                        if (message.roomid == ROOM_ID) {
                            if (type != SEARCH_TYPE && type == 2) {
                                if (isRequestLoadMore) {
                                    return
                                }
                            }
                            chatAdapter.addAll(0, list)
                            setMessageIds(list!!)
                            run {
                                chatAdapter.notifyDataSetChanged()
                                chatAdapter.putMultiWhenNewsCome(null)
                                scrollPosition()
                            }
                        }
                    }
                }
                "updateExpiringMessages" -> {
                    handler.post {
                        // Passes the expiring messages to the adapter only when they belong to
                        // this room.
                        val com = messageEvent.roomMessages
                        if (com != null) {
                            if (com.roomId == ROOM_ID) {
                                chatAdapter.updateExpiringMessages(com.list)
                            }
                        }
                    }
                }
                "connect_state" -> {
                    handler.post {
                        // NO_NETWORK builds a dialog through DialogHelper and keeps it in dialog;
                        // any other state cancels the kept dialog.
                        if (messageEvent.type == ConnectState.NO_NETWORK.type) {
                            dialog = DialogHelper.showSimpleDialog(this@ChatActivity, getString(R.string.network_not_available_tip), DismissDialogListener, false)
                        } else {
                            dialog?.cancel()
                        }
                    }
                }

                "updateOfflineMessage" -> {
                    val roomId = messageEvent.roomId
                    val num = messageEvent.num
                    // Another room's event, or a count of zero, does nothing.
                    if (roomId != ROOM_ID) {
                        return
                    }

                    if (num == 0) return

                    if (sendUtils != null) {
                        sendReadMessage()
                    }
                    // Reloads the newest num + index rows in one query, so the list keeps
                    // everything already paged in plus the new arrivals. With 60 rows paged and 5
                    // offline messages, 65 rows are read from offset 0 and index becomes 65. The
                    // query runs on the main thread; the adapter swap is posted.
                    val totalCount = num + index
                    index = 0
                    val messages = DataSupport.where("roomid=? and isDelete=?", ROOM_ID, 0.toString())
                            .order("timestamp desc")
                            .offset(index)
                            .limit(totalCount)
                            .find(ChatMessage::class.java)

                    index = totalCount
                    handler.post {
                        findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).finishRefresh()
                        chatAdapter.data.clear()
                        chatAdapter.addAll(messages)
                        setMessageIds(messages!!)
                        chatAdapter.notifyDataSetChanged()
                        chatAdapter.putMultiWhenNewsCome(null)
                        scrollPosition()
                    }
                }
                "clearRecoder" -> {
                    // Paging restarts from 0, and 200 ms later the unread banner hides and the
                    // adapter empties.
                    isRequestData = true
                    index = 0
                    handler.postDelayed({
                        flUnreadMessages.visibility = View.GONE
                        chatAdapter.clearData()
                    }, 200)
                }
                "download_progress" -> {
                    val chatMessage = messageEvent.chatMessage
                    Log.e("CheckData", "progress:item.messageId:" + chatMessage.messageId + "  item.backId:" + chatMessage.backId)
                    // Progress goes only to the row's on-screen view. findViewByPosition returns
                    // null for rows that are not laid out, so the runnables are posted only for
                    // visible audio, video, image or file rows.
                    if (chatMessage.roomid == ROOM_ID) {
                        val index = chatAdapter.data.indexOf(chatMessage)
                        Log.e("CheckData", "progress:item.index:" + index)

                        if (index != -1) {
                            val findViewByPosition = chatRecyclerView.layoutManager?.findViewByPosition(index)
                            when (chatMessage.type) {
                                MessageType.AUDIO.type -> {
                                    val ivDelete = findViewByPosition?.findViewById<ImageView?>(R.id.ivDelete)
                                    val ivPlay = findViewByPosition?.findViewById<ImageView?>(com.rendara.bluebean.R.id.ivPlay)
                                    ivDelete?.post(ImageProgressRunnable(ivDelete, messageEvent, ivPlay))
                                }
                                MessageType.VIDEO.type, MessageType.IMAGE.type -> {
                                    val thm = findViewByPosition?.findViewById<ThumbnailView?>(R.id.thumbnailView)
                                    thm?.post(ThumbnailProgressRunnable(thm, messageEvent))
                                }
                                MessageType.FILE.type -> {
                                    val thm = findViewByPosition?.findViewById<FileThumbnailView?>(R.id.thumbnailView)
                                    thm?.post(FileThumbnailProgressRunnable(thm, messageEvent))
                                }
                                else -> {

                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
