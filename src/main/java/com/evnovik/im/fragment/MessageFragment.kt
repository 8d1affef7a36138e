/*
 * Shows the main conversation list: conversations are read from the local database, filtered by
 * ChatHelper, and handed to MessageAdapter, which is wrapped in HeaderAndFooterWrapper so that a
 * fraud-prevention banner sits above the rows. MessageAdapter.mData is the shared list; every
 * change to it is followed by notify calls on both adapters, and wrapper positions are always the
 * adapter position plus headersCount. EventBus MessageEvents aimed at "chatFragment",
 * "mainActivity" and "tmp_chat_box" drive reloads, single-row merges and unread-count corrections.
 * A toolbar "edit" item switches into a multi-select mode for batch deletion, and tapping a row
 * routes to the matching chat screen and clears its unread counters. initView runs from
 * onViewCreated because nearly every step needs requireView().
 */
package com.evnovik.im.fragment

import android.animation.AnimatorInflater
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.alibaba.fastjson.JSON
import com.bumptech.glide.Glide
import com.gyf.immersionbar.ImmersionBar
import com.evnovik.im.BuildConfig
import com.evnovik.im.R
import com.evnovik.im.activity.AddNewFriendActivity
import com.evnovik.im.activity.ChatActivity
import com.evnovik.im.activity.ChooseLinkmanActivity
import com.evnovik.im.activity.CryptoFriendListActivity
import com.evnovik.im.activity.CryptoGroupListActivity
import com.evnovik.im.activity.FraudPreventionActivity
import com.evnovik.im.activity.GroupChatActivity
import com.evnovik.im.activity.IndexActivity
import com.evnovik.im.activity.LoginConfirmActivity
import com.evnovik.im.activity.QRCodeScanActivity
import com.evnovik.im.activity.SearchActivity
import com.evnovik.im.activity.TmpChatBoxActivity
import com.evnovik.im.adapter.MessageAdapter
import com.evnovik.im.application.MyApplication
import com.evnovik.im.base.BaseLateInitFragment
import com.evnovik.im.common.aop.SingleClick
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.formatConnectState
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.listener.OnDoubleClickListener
import com.evnovik.im.common.listener.OnUpdateCountListener
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.ConversationCompare
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.utils.FolderUtil
import com.evnovik.im.common.utils.GenerateRecordUtils
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.common.utils.PixelUtil
import com.evnovik.im.common.utils.SharedDataTool
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.User
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.database.dao.RoomSettingHelper
import com.evnovik.im.core.database.dao.TmpConversationDao
import com.evnovik.im.core.model.ConnectState
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.UserInfo
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.CommonInterface
import com.evnovik.im.helper.LoginInterface
import com.evnovik.im.helper.MessageHelper
import com.evnovik.im.utils.ApplicationUtils
import com.evnovik.im.views.DividerItemDecoration
import com.evnovik.im.views.HeaderAndFooterWrapper

import java.io.File
import java.io.Serializable

import kotlinx.android.synthetic.main.fragment_message.*
import kotlinx.android.synthetic.main.fragment_message.view.*
import kotlinx.android.synthetic.main.view_fraud_prevention.view.ivFraudAvatar
import kotlinx.android.synthetic.main.view_fraud_prevention.view.tvTitle as fraudTitle

import org.greenrobot.eventbus.EventBus
import org.litepal.crud.DataSupport

import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * 消息列表
 */
class MessageFragment : BaseLateInitFragment() {

    /**
     * Set to true just before a chat screen is launched; the next onStart sees it, skips one
     * getSessionList call and resets it to false.
     */
    private var isChat: Boolean = false
    /**
     * Created in initView, which immediately requests Constants.WRITE_READ and ignores the result.
     */
    var rxPermissions: RxPermissions? = null
    /**
     * Read once in initView; the temp-box handler compares its id with a message sender to choose
     * how the preview text is built.
     */
    private var userInfo: UserInfo? = null
    private var messageAdapter: MessageAdapter? = null
    /**
     * Snapshot of the theme colour; onFragmentResume compares it with the current value and
     * repaints the list only when they differ.
     */
    private var themeColor: Int = Theme.getThemeColor()
    var handler: Handler = Handler()

    /**
     * Set from the host in initView; the UI-thread hops below go through its runOnUiThread, so
     * while this is null those updates are silently skipped.
     */
    var indexActivity: IndexActivity? = null

    /**
     * Inflated once on first access and then reused as the list header; tapping it opens
     * FraudPreventionActivity if the fragment still has an activity.
     */
    private val fraudPrevention: View by lazy {
        LayoutInflater.from(context)
            .inflate(R.layout.view_fraud_prevention, null).apply {
                setOnClickListener {
                    activity?.let {
                        startActivity(Intent(it, FraudPreventionActivity::class.java))
                    }
                }
            }
    }

    /**
     * The adapter actually attached to the RecyclerView; it wraps messageAdapter, so any index
     * into mData must be shifted by headersCount before notifying it.
     */
    var footerWrapper: HeaderAndFooterWrapper? = null


    companion object {
        /**
         * onActivityResult ignores results that carry any other request code.
         */
        private const val MESSAGE_REQUEST_CODE = 110 // 点击请求码
    }

    /**
     * Only inflates the layout; views are wired in initView once onViewCreated has a view to work
     * with.
     */
    override fun onCreateContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    /**
     * Builds the adapters, toolbar, list and edit bar, then starts the data loads; the adapters
     * must exist before the RecyclerView is given footerWrapper and before listeners are attached.
     */
    @SuppressLint("CheckResult")
    private fun initView() {
        // The cast accepts only an IndexActivity host or no host; any other activity type makes it
        // throw.
        indexActivity = activity as IndexActivity?
        messageAdapter = MessageAdapter()
        footerWrapper = HeaderAndFooterWrapper(messageAdapter)
        initToolbar()
        rxPermissions = RxPermissions(requireActivity()).also {
            // Permission results are not used here; the request only prompts the user early.
            it.request(*Constants.WRITE_READ)?.subscribe { }
        }
        userInfo = AppSharePre.getPersonalInfo()
        var layoutManager =
            LinearLayoutManager(activity).apply {
                orientation = LinearLayoutManager.VERTICAL
            }
        // Sets up the list: layout manager, no item animations, a divider inset on the start side,
        // and the header's avatar and bold title.
        requireView().fragment_message_rv.run {
            setLayoutManager(layoutManager)
            closeDefaultAnimator(this)
            var divider = DividerItemDecoration(this@MessageFragment.context, RecyclerView.VERTICAL)
            divider.setDrawable(this@MessageFragment.context?.let { it.getDrawable(R.drawable.divider_vertical_ddd) })
            // The divider starts 81dp in from the leading edge, so it does not run under the
            // avatar column.
            divider.setMarginStart(DisplayUtils.dp2px(this@MessageFragment.context, 81f))
            //刷新防诈提示头部的头像图片
            Glide.with(this@MessageFragment).load(Theme.getProduceInfoDrable()).centerCrop()
                .into(
                    fraudPrevention.ivFraudAvatar
                )
            fraudPrevention.fraudTitle.setBoldText(true)

            addItemDecoration(divider)
            // footerWrapper is set rather than messageAdapter, so the header takes position 0 and
            // conversations start after it.
            adapter = footerWrapper
        }
        requireView().tvLoginOtherLayout.setOnClickListener {
            LoginConfirmActivity.start(requireContext(), true)
        }
        // Pull-to-refresh is wired here, but updateRefresh decides whether pulling is enabled.
        requireView().refreshLayout.setOnRefreshListener(RefreshListener(this))
        updateRefresh()
        // Edit-mode wiring: item taps and long-presses, selection-count updates, Cancel, Select
        // all and Delete all act on this same adapter instance.
        messageAdapter?.let { adapter ->
            adapter.setOnItemClickListener(
                MessageItemClickListener(
                    adapter,
                    this
                )
            )
            adapter.setOnItemLongClickListener(
                MessageItemLongClickListener(
                    adapter,
                    this
                )
            )
            // Each change in the number of selected rows rewrites the tip text and the Delete
            // button state.
            adapter.setOnUpdateCountListener(object : OnUpdateCountListener {
                override fun onUpdateCount(count: Int) {
                    updateDelete(count)
                }
            })
            requireView().tvCancel.setBoldText(true)
            requireView().tvCancel.setOnClickListener {
                // Cancel returns to normal mode, which also clears every selection.
                updateMenuState(true)
            }
            requireView().tvSelectAll.setOnClickListener(SelectTextClickListener(adapter, this))
            requireView().tvDelete.setOnClickListener(BatchDeleteClickListener(adapter, this))
            // Starts with nothing selected, so Delete is disabled until a row is picked.
            updateDelete(0)
        }
        // The conversation load runs on a background thread; friend data, the version check, the
        // web-login banner and the header follow right after without waiting for it.
        initData()
        getGroupList() //检查本地是否有好友数据,如果没有就去服务器获取数据
        checkNewVersion() //检查新版本
        updateWebLoginStatus()
        updateHeaderView()
    }

    /**
     * Zeroes every item animation duration and turns off change animations so that the frequent
     * full refreshes do not cross-fade rows; it expects the list's animator to be a
     * SimpleItemAnimator.
     */
    private fun closeDefaultAnimator(recyclerView: RecyclerView?) {
        recyclerView?.run {
            itemAnimator?.addDuration = 0
            itemAnimator!!.changeDuration = 0
            itemAnimator!!.moveDuration = 0
            itemAnimator!!.removeDuration = 0
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        }
    }

    /**
     * The header is attached on the UI thread through the host; with no host it is never added.
     */
    private fun updateHeaderView() {
        indexActivity?.runOnUiThread {
            footerWrapper?.addFraudHeaderView(fraudPrevention)
        }
    }

    private fun getSessionList() {
        MessageHelper.getSessionList()
    }

    /**
     * Pull-to-refresh is enabled exactly when CryptoSettingDao.isHidden() returns true; the
     * "updateConversationRefresh" event calls this again to re-evaluate it.
     */
    private fun updateRefresh() {
        requireView().refreshLayout.setEnableRefresh(CryptoSettingDao.isHidden())
    }

    /**
     * Inflates the add/search/edit menu, styles the edit item's TextView action view (10dp
     * vertical and 20dp horizontal padding, 15sp black bold text) and wires it to enter edit mode.
     */
    private fun initToolbar() {
        ImmersionBar.setTitleBar(this, requireView().toolbar)
        requireView().toolbar.inflateMenu(R.menu.menu_add_search_edit)
        requireView().tvTitle.setBoldText(true)
        (requireView().toolbar.menu?.findItem(R.id.menu_item_edit)?.actionView as TextView)
            .apply {
                requireView().toolbar.stateListAnimator =
                    AnimatorInflater.loadStateListAnimator(this@MessageFragment.context, R.animator.appbar_elevation_dp2)
                var vertical = DisplayUtils.dp2px(this@MessageFragment.context, 10f)
                var horizontal = DisplayUtils.dp2px(this@MessageFragment.context, 20f)
                setPadding(horizontal, vertical, horizontal, vertical)
                setOnClickListener {
                    updateMenuState(false)
                }
                text = getString(R.string.edit)
                setBoldText(true)
                setTextColor(ContextCompat.getColor(requireContext(), R.color.black))
                textSize = 15f
            }
        // A double tap on the toolbar smooth-scrolls the list to position 0, which is the header's
        // slot in the wrapper.
        var onDoubleClickListener = OnDoubleClickListener()
        onDoubleClickListener.onDoubleClickListener(object :
            OnDoubleClickListener.DoubleClickCallback {
            override fun onDoubleClick() {
                requireView().fragment_message_rv.layoutManager?.smoothScrollToPosition(
                    requireView().fragment_message_rv,
                    RecyclerView.State(),
                    0
                )
            }
        })
        requireView().toolbar.setOnTouchListener(onDoubleClickListener)
        // Every path through this handler, including the early exits when there is no host,
        // returns false.
        requireView().toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.menu_item_search -> {
                    indexActivity?.let {
                        SearchActivity.start(it)
                    }
                }
                R.id.action_menu_main_contact -> {
                    AddNewFriendActivity.start(indexActivity!!)
                }
                R.id.action_menu_main_crypto -> {
                    CryptoFriendListActivity.start(requireContext())
                }
                R.id.action_menu_main_crypto_group -> {
                    CryptoGroupListActivity.start(requireContext())
                }
                R.id.action_menu_main_group -> {
                    var activity = indexActivity
                    if (activity == null) {
                        return@setOnMenuItemClickListener false
                    }
                    ChooseLinkmanActivity.start(activity)
                }
                R.id.action_menu_main_scan -> {
                    var activity = indexActivity
                    if (activity == null) {
                        return@setOnMenuItemClickListener false
                    }
                    // The scanner opens only if the camera permission is granted; a denial does
                    // nothing.
                    RxPermissions(activity).request("android.permission.CAMERA")
                        .subscribe({
                            if (it) {
                                QRCodeScanActivity.start(this, true)
                            }
                        })
                }
            }
            false
        }
    }


    /**
     * Builds the edit-bar tip from the selection count: with 3 selected it is select_count + "3" +
     * select_count_2 and Delete is enabled; with 0 it shows select_conversation and Delete is
     * disabled and marked selected.
     */
    private fun updateDelete(count: Int) {
        var start = ""
        if (count > 0) {
            start = getString(R.string.select_count) + count + getString(R.string.select_count_2)
            requireView().tvDelete.isEnabled = true
            requireView().tvDelete.setSelected(false)
        } else {
            start = getString(R.string.select_conversation)
            requireView().tvDelete.isEnabled = false
            requireView().tvDelete.setSelected(true)
        }
        requireView().tvEditTip.text = start
    }

    /**
     * Loads off the main thread; updateConversation itself posts the adapter update back to the UI
     * thread.
     */
    private fun initData() {
        doAsync {
            updateConversation()
        }

    }


    private fun receiveNewsMessage(message: ChatMessage, isShowCount: Boolean) {
        MessageHelper.receiveNewsMessage(message, isShowCount)
    }


    private fun getFriendList() {
        MessageHelper.getFriendList { }
    }


    /**
     * 刷新聊天列表
     */
    fun updateConversation() {
        if (context == null) {
            return
        }
        val localConversation =
            ChatHelper.filterBlankList(ConversationDao.getConversations())

        indexActivity?.runOnUiThread {
            messageAdapter?.setData(localConversation)
            messageAdapter?.notifyDataSetChanged()
            footerWrapper?.notifyDataSetChanged()
        }
    }

    /**
     * When no friends are stored locally the friend list is fetched from the server; otherwise the
     * in-memory friend map is built from local data.
     */
    private fun getGroupList() {
        if (FriendInfoDao.getFriendsCount() == 0) {
            getFriendList()
        } else {
            DataHelper.setFriendMap()
        }
    }

    /**
     * Asks at most once for exemption from battery optimization: it stops if the activity is
     * finishing, if the "ignoring_battery" flag is already set, or below Android P. The flag is
     * saved as soon as the system prompt is opened, whatever the user then chooses.
     */
    @SuppressLint("BatteryLife")
    private fun ignoreBatteryOptimization(activity: Activity) {
        if (activity.isFinishing) {
            return
        }

        if (SharedDataTool.getBoolean(activity, "ignoring_battery")) {
            return
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        var powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager

        var hasIgnored = false
        // 判断当前APP是否在白名单中
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasIgnored = powerManager.isIgnoringBatteryOptimizations(activity.packageName)
        }

        if (!hasIgnored) {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            intent.data = Uri.parse("package:" + activity.packageName)
            startActivity(intent)
            SharedDataTool.setBoolean(context, "ignoring_battery", true)
        }
    }


    /**
     * Routes a tapped row to the right screen: the temp chat box, a chat opened by room id or by
     * friend info for special room ids, a single chat that needs a friend, or a group chat that
     * needs group info. A single or group conversation missing that info is deleted and the list
     * reloaded instead.
     */
    @SingleClick
    fun startChatActivity(position: Int) {
        val conversation = messageAdapter!!.mData[position]

        if (conversation.chatType.equals(ConversationType.TMP_CHAT_BOX.value)) {

            TmpChatBoxActivity.start(indexActivity!!)
            return
        }
        val chatActivity =
            if (GenerateRecordUtils.isOtherType(conversation.roomId)) {
                var isSystemOfficial = GenerateRecordUtils.isNotNeedFriend(conversation.roomId)
                if (isSystemOfficial) {
                    ChatActivity.initIntent(
                        requireContext(),
                        conversation.roomId
                    )
                } else {
                    ChatActivity.initIntent(
                        requireContext(),
                        conversation.friendInfo
                    )
                }
            } else if (conversation.isSingle) {
                val senderFriend = conversation.friendInfo
                if (senderFriend == null) {
                    ConversationDao.deleteConversation(conversation.roomId)
                    updateConversation()
                    return
                } else {
                    // Copies the conversation's encryption flag onto the friend so that the chat
                    // screen opens in the same mode.
                    senderFriend.isEncrypted = conversation.isEncrypted
                    ChatActivity.initIntent(requireContext(), senderFriend)
                }
            } else {
                Intent(activity, GroupChatActivity::class.java).apply {
                    val groupInfo = getGroupInfo(conversation)
                    if (groupInfo != null) {
                        putExtra("groupInfoList", groupInfo)
                    } else {
                        // The return below exits startChatActivity itself, because apply's lambda
                        // is inlined, so no activity is started.
                        ConversationDao.deleteConversation(conversation.roomId)
                        updateConversation()
                        return
                    }
                }
            }

        // Unsent text and the parsed draftJSON user list are passed along so the chat screen can
        // restore the draft.
        if (!TextUtils.isEmpty(conversation.draft)) {
            chatActivity.putExtra("chatDraft", conversation.draft)
        }

        if (!TextUtils.isEmpty(conversation.draftJSON)) {
            val list = JSON.parseArray(conversation.draftJSON, User::class.java)
            chatActivity.putExtra("chatDraftList", list as Serializable)
        }

        // Set before launching so that the onStart after returning skips one session-list fetch.
        isChat = true
        startActivityForResult(chatActivity, MESSAGE_REQUEST_CODE)
        // Clears unread and @-me state and saves it, then refreshes the row in both adapters,
        // shifting by headersCount for the wrapper.
        setConversation(conversation)
        messageAdapter?.mData?.set(position, conversation)
        messageAdapter?.notifyItemChanged(position, conversation)
        footerWrapper?.apply {
            notifyItemChanged(position + headersCount)
        }
    }

    /**
     * Opens a single chat for callers outside the list; nothing happens when the fragment is
     * detached.
     */
    fun startChatActivity(friendInfo: FriendInfo) {
        context?.let {
            startActivityForResult(ChatActivity.initIntent(it, friendInfo), MESSAGE_REQUEST_CODE)
        }
    }

    /**
     * Group counterpart of the overload above, with the same request code so the result reaches
     * onActivityResult.
     */
    fun startChatActivity(groupInfo: GroupInfo) {
        context?.let {
            startActivityForResult(GroupChatActivity.initIntent(it, groupInfo), MESSAGE_REQUEST_CODE)
        }
    }

    /**
     * With canCreate it opens ChooseLinkmanActivity in its flag-true mode; otherwise it shows the
     * thousands_tips dialog, which only dismisses itself.
     */
    private fun startThousand(canCreate: Boolean) {
        if (canCreate) {
            val activity = indexActivity ?: return
            ChooseLinkmanActivity.start(activity, true)
        } else {
            indexActivity?.let {
                val tips = getString(R.string.thousands_tips)
                DialogHelper.showSimpleDialog(it, tips, { dialog, _ -> dialog?.dismiss() }, false)
            }
        }
    }

    private fun getGroupInfo(conversation: Conversation): GroupInfo? {
        return conversation.groupInfo
    }

    /**
     * Resets the unread counters and the @-me flag, then persists them. The setToDefault calls are
     * needed because LitePal leaves default-valued fields out of an update unless they are marked
     * this way.
     */
    private fun setConversation(conversation: Conversation) {
        conversation.msgNum = 0 //点击对话框后未读消息清零
        conversation.onlineMessage = 0 //点击对话框后上线未读消息清零
        conversation.setToDefault("onlineMessage")
        conversation.setToDefault("msgNum")
        conversation.setIsAtMe("false")
        conversation.replaceSave()
    }

    /**
     * 清空会话的聊天记录，deleteConversation 为 true 时同时删除会话
     */
    fun clearChatRecorder(itemPosition: Int, deleteConversation: Boolean = false) {
        val list = messageAdapter!!.mData
        val conversation = list[itemPosition]
        val roomId = conversation.roomId
        ChatHelper.deleteChatMessage(roomId)
        if (deleteConversation) {
            DataSupport.deleteAll(Conversation::class.java, "roomid=?", roomId)
            messageAdapter?.removeItem(itemPosition)
            footerWrapper?.apply {
                notifyItemRemoved(itemPosition + headersCount)
            }
        } else {
            conversation.content = ""
            conversation.replaceSave()
            messageAdapter?.notifyItemChanged(itemPosition)
            footerWrapper?.apply {
                notifyItemChanged(itemPosition + headersCount)
            }
        }
        setConversation(conversation)
        EventBusUtils.updateMessageCount()
    }

    /**
     * Decides what to do from the button's current label: if it reads select_all, every row is
     * selected and the label flips to unselect_all; otherwise every selection is cleared.
     */
    fun selectText(adapter: MessageAdapter) {
        if (requireView().tvSelectAll.text.toString() == getString(R.string.select_all)) {
            requireView().tvSelectAll.text = getString(R.string.unselect_all)
            adapter.selectAll()
        } else {
            requireView().tvSelectAll.text = getString(R.string.select_all)
            adapter.clearSelects()
        }

        footerWrapper?.notifyDataSetChanged()
    }

    /**
     * The message reads confirm_delete + count + conversations_delete; confirming deletes the
     * listed conversations, reloads the list, leaves edit mode and posts a count update.
     */
    fun showBatchDeleteDialog(list: List<Conversation>) {
        context?.let {
            DialogHelper.showSimpleDialog(
                it
                , getString(R.string.confirm_delete) + list.size + getString(R.string.conversations_delete)
            ) { di, _ ->
                ConversationDao.deleteConversation(list)
                updateConversation()
                di?.dismiss()
                updateMenuState(true)
                EventBusUtils.updateMessageCount()
            }.show()
        }
    }

    /**
     * normalMode true shows the bottom bar, title and toolbar items and hides the edit bar; false
     * does the reverse and resets the tip and the Select all label. Both ways clear every
     * selection and refresh the wrapper.
     */
    fun updateMenuState(normalMode: Boolean) {
        var visible = if (normalMode) View.VISIBLE else View.GONE
        indexActivity?.bottomVisible(visible)

        requireView().toolbar.menu.findItem(R.id.menu_item_edit).isVisible = normalMode
        requireView().toolbar.menu.findItem(R.id.menu_item_search).isVisible = normalMode
        requireView().toolbar.menu.findItem(R.id.menu_item_add).isVisible = normalMode
        requireView().editLayout.visibility = if (normalMode) View.GONE else View.VISIBLE
        if (!normalMode) {
            updateDelete(0)
            requireView().tvSelectAll.text = getString(R.string.select_all)
        }
        requireView().tvTitle.visibility = visible
        requireView().tvDelete.visibility = if (normalMode) View.GONE else View.VISIBLE

        messageAdapter?.isEdit = !normalMode
        messageAdapter?.clearSelects()
        footerWrapper?.apply {
            notifyDataSetChanged()

        }
    }

    /**
     * Returns false when there is no adapter yet.
     */
    fun isEdit(): Boolean {
        return messageAdapter?.isEdit == true
    }

    /**
     * Long-press menu. Temp rooms get no menu; system-official rooms get only clear/delete; other
     * rooms get pin, mute and delete, where delete opens the clear/delete menu. The pin and mute
     * labels come from the stored room setting, and a missing setting counts as off.
     */
    fun showClearDialog(itemPosition: Int) {

        val conversation = messageAdapter!!.mData[itemPosition]
        if (GenerateRecordUtils.isTmp(conversation.roomId)) {
            return
        }

        val record = RoomSettingHelper.getRoomSetting(conversation.roomId)
        val isTop = record?.let { java.lang.Boolean.valueOf(it.topFlag) } ?: false
        val ninth = record?.let { java.lang.Boolean.valueOf(it.shieldFlag) } ?: false
        val clear = arrayOf(
            getString(R.string.clear_conversation),
            getString(R.string.delete_conversation)
        )
        val delete = arrayOf(
            getString((if (isTop) R.string.remove_from_top else R.string.stickey_on_top)),
            getString((if (ninth) R.string.remove_mute_notifications else R.string.mute_notifications)),
            getString(R.string.delete)
        )

        if (GenerateRecordUtils.isSystemOfficial(conversation.roomId)) {
            showItemDialog(clear, itemPosition, conversation)
        } else {
            DialogHelper.showItemsChooseDialog(
                requireContext(),
                delete
            ) { di, which ->
                di.dismiss()
                when (which) {
                    0 -> //置顶会话
                        setTopOrMute(conversation, true)
                    1 -> //消息免打扰
                        setTopOrMute(conversation, false)
                    2 -> showItemDialog(clear, itemPosition, conversation)
                }
            }.show()
        }
    }


    /**
     * Shows the clear/delete menu and returns false; when the fragment has no context nothing is
     * shown and true is returned.
     */
    private fun showItemDialog(
        clear: Array<String>,
        itemPosition: Int,
        conversation: Conversation
    ): Boolean {
        context?.run {
            DialogHelper.showItemsChooseDialog(
                this, clear, ConversationOptionsClickListener(
                    this@MessageFragment, itemPosition, conversation
                )
            ).show()

            return false
        }
        return true
    }

    /**
     * 设置置顶或消息免打扰
     */
    private fun setTopOrMute(conversation: Conversation, isTopFlag: Boolean) {
        ChatInterface.setTopOrMute(
            conversation.roomId, isTopFlag,
            RoomSettingCallback(conversation)
        )
    }


    /**
     * After a return from a chat screen the session list is not refetched once; the
     * offline-message fetch and the login-status check run on every start.
     */
    override fun onStart() {
        super.onStart()
        if (!isChat) {
            getSessionList()
        } else {
            isChat = false
        }
        MessageHelper.getOwnerOfflineMessage()
        //异常检测
        LoginInterface.checkUserLoginStatus()
    }


    /**
     * 检测是否需要更新版本
     */
    private fun checkNewVersion() {
        // The server check is skipped when the int stored under "version_codes_key" equals the
        // app's version code.
        if (SharedDataTool.getInt(
                requireContext(),
                "version_codes_key"
            ) != BuildConfig.VERSION_CODE
        ) {
            CommonInterface.checkNewVersion(
                CheckNewVersionCallback(
                    this
                )
            )
        }
    }

    /**
     * Restores the plain chat title after the connection-state text set by startLoading.
     */
    fun finishLoading() {
        tvTitle.text = getString(R.string.chat)
    }

    /**
     * Does nothing when detached. It downloads into the app download folder; on success it
     * installs the file if it exists, and otherwise shows a toast.
     */
    fun doDownloadApk(
        versionUrl: String,
        fileName: String,
        identification: String,
        forceUpdate: Boolean
    ) {
        if (context == null || activity == null) {
            return
        }

        DialogHelper.showDownloadDialog(
            requireContext(),
            versionUrl,
            FolderUtil.getDownloadFileDir().absolutePath,
            fileName,
            identification,
            forceUpdate,
            object : DialogHelper.OnDownloadListener {
                override fun onSuccess(file: File?) {
                    if (file == null || !file.exists()) {
                        ToastUtils.getInstance()
                            .shortToast(getString(R.string.the_apk_does_not_exist))
                    } else {
                        ApplicationUtils.INSTANCE.installApk(requireActivity(), file)
                    }
                }

                override fun onFailure(e: Throwable) {

                }
            })
    }


    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()

    }

    /**
     * Without a network the error bar is shown and the web-login bar hidden. With a network the
     * error bar shows only when state is NO_NETWORK; otherwise the web-login bar is re-evaluated.
     * The title always shows the formatted state.
     */
    fun startLoading(state: Int) {
        val net = NetworkUtil.checkNet(context)
        if (!net) {
            requireView().tvErrorLayout.visibility = View.VISIBLE
            requireView().tvLoginOtherLayout.visibility = View.GONE
        } else {
            requireView().tvErrorLayout.visibility =
                if (state == ConnectState.NO_NETWORK.type) View.VISIBLE else View.GONE

            if (state == ConnectState.NO_NETWORK.type) {
                requireView().tvLoginOtherLayout.visibility = View.GONE
            } else {
                updateWebLoginStatus()
            }
        }

        context?.let { tvTitle.text = state.formatConnectState(it) }
    }



    /**
     * Handles EventBus messages by target and behavior; behaviors that are not recognised are
     * ignored.
     */
    override fun onMessageEvent(messageEvent: MessageEvent) {
        super.onMessageEvent(messageEvent)
        when (messageEvent.getTarget()) {
            "chatFragment" -> {
                when (messageEvent.getBehavior()) {
                    "updateMessage" -> {
                        receiveNewsMessage(messageEvent.chatMessage, messageEvent.isShowCount)
                    }
                    "updateConversation" -> {
                        // In edit mode a single-row merge keeps the user's selections, while a
                        // full reload would replace the list; outside edit mode the whole list is
                        // reloaded.
                        if (isEdit()) {
                            updateConversation(messageEvent.conversation)
                        } else {
                            updateConversation()
                        }
                    }
                    "updateWebLoginStatus" -> {
                        updateWebLoginStatus()
                    }
                    "updateConversationRefresh" -> {
                        updateRefresh()
                        updateConversation()
                    }
                    "updateLastMessage" -> { //更新指定会话
                        // Only the named room is refreshed, through MessageHelper; a null room id
                        // is ignored.
                        val roomId = messageEvent.roomId
                        roomId?.run {
                            MessageHelper.updateConversation(this)
                        }
                    }
                    "deleteConversation" -> {
                        messageEvent.conversation?.let {
                            updateConversation(it)
                        }
                    }
                    else -> {
                    }
                }
            }
            "mainActivity" -> {
                when (messageEvent.getBehavior()) {
                    "agreeWithYou" -> {
                        getFriendList()
                    }
                    else -> {
                    }
                }
            }
            "tmp_chat_box" -> {
                when (messageEvent.getBehavior()) {
                    "deleteTmpListItem" -> {
                        // Removes one temporary conversation and subtracts its unread counts from
                        // the conversation loaded here, clamping at zero. For example, msgNum 5
                        // minus a removed 7 gives -2, which is stored as 0.
                        val findConversation = ConversationDao.getConversation("100010")
                        val roomid = messageEvent.chatMessage!!.roomid
                        val tmpConversation =
                            TmpConversationDao.getConversation(roomid)
                        if (tmpConversation == null) {
                            return
                        }
                        findConversation?.let { it.msgNum = it.msgNum - tmpConversation.msgNum }

                        findConversation?.let {
                            it.onlineMessage = it.onlineMessage - tmpConversation.onlineMessage
                        }

                        if (findConversation != null && findConversation.onlineMessage < 0) {
                            findConversation?.onlineMessage = 0
                        }
                        if (findConversation != null && findConversation.msgNum < 0) {
                            findConversation?.msgNum = 0
                        }
                        tmpConversation.delete()
                        // TmpChatBoxActivity is told to refresh only while it is the current
                        // activity.
                        if (MyApplication.getCurrentActivity() is TmpChatBoxActivity) {
                            EventBus.getDefault()
                                .post(MessageEvent("TmpChatBoxActivity", "updateConversation"))
                        }

                        // The preview then comes from the last message of the first unread
                        // temporary conversation, and is blank when there is none or it has no
                        // messages.
                        val tmpConversations = TmpConversationDao.getUnReadConversation()
                        if (tmpConversations?.isNotEmpty() == true) {
                            val tmpChatMessage = MessageDao.getLastMessage(tmpConversations[0].roomId)
                            if (tmpChatMessage != null) {
                                // The first argument is true when the message was sent by someone
                                // other than the logged-in user.
                                val content = MessageHelper.getContent(userInfo?.id != tmpChatMessage.sender, tmpChatMessage.title, tmpChatMessage.content)
                                findConversation?.content = content
                                findConversation?.timestamp = tmpChatMessage.timestamp
                            } else {
                                findConversation?.content = ""
                            }
                        } else {
                            findConversation?.content = ""
                        }
                        // The change is saved and broadcast only if the conversation loaded above
                        // exists.
                        if (findConversation != null) {
                            findConversation.replaceSave()

                            EventBusUtils.updateConversationAndCount(findConversation)
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the host's badge on every resume. When the theme colour has changed since the last
     * check, it redraws the rows and reloads the header avatar.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        if (indexActivity != null) {
            indexActivity?.showMineBadge(indexActivity!!.versionAble)
        }
        if (themeColor != Theme.getThemeColor()) {
            themeColor = Theme.getThemeColor()
            messageAdapter?.notifyDataSetChanged()
            footerWrapper?.notifyDataSetChanged()
            //刷新防诈提示头部的头像图片
            Glide.with(this).load(Theme.getProduceInfoDrable()).centerCrop()
                .into(fraudPrevention.ivFraudAvatar)
        }
    }


    /**
     * Merges one conversation into the list. A match found by indexOf (equals) keeps its isSelect
     * value and is removed first, and update then reinserts and re-sorts. For example, [A, B, C]
     * with C changed becomes [C', A, B] before sorting with ConversationCompare.
     */
    private fun updateConversation(conversation: Conversation) {
        messageAdapter?.run {
            var indexOf = mData.indexOf(conversation)
            if (indexOf != -1) {
                var old = mData.get(indexOf)
                conversation.isSelect = old.isSelect
                mData.removeAt(indexOf)
                update(this, conversation)
            } else {
                update(this, conversation)
            }
        }
    }

    /**
     * mData is changed on the calling thread, while the notify calls are posted to the UI thread
     * through the host.
     */
    private fun update(
        b: MessageAdapter,
        conversation: Conversation
    ) {
        b.mData.add(0, conversation)
        b.mData.sortWith(ConversationCompare())
        indexActivity?.runOnUiThread {
            b.run {
                notifyDataSetChanged()
                footerWrapper?.notifyDataSetChanged()
            }
        }
    }


    /**
     * Runs on the UI thread through the host: the "logged in elsewhere" bar is visible exactly
     * when AppSharePre.isWebLogin() is true.
     */
    private fun updateWebLoginStatus() {
        indexActivity?.runOnUiThread {
            if (AppSharePre.isWebLogin()) {
                requireView().tvLoginOtherLayout.visibility = View.VISIBLE
            } else {
                requireView().tvLoginOtherLayout.visibility = View.GONE
            }
        }
    }

    /**
     * White status and navigation bars with dark status-bar icons; whether the layout fits system
     * windows depends on PixelUtil.isFitSystem for the host.
     */
    override fun initImmersionBar() {
        super.initImmersionBar()
        ImmersionBar.with(this)
            .statusBarDarkFont(true)
            .statusBarColorInt(Color.WHITE)
            .navigationBarColorInt(Color.WHITE)
            .keyboardEnable(false)
            .fitsSystemWindows(PixelUtil.isFitSystem(indexActivity))
            .init()
    }


    /**
     * Acts only on RESULT_OK with MESSAGE_REQUEST_CODE. If the returned conversation matches a row
     * already in the list by equals, the whole list is reloaded; otherwise nothing changes.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode != Activity.RESULT_OK || requestCode != MESSAGE_REQUEST_CODE) {
            return
        }

        if (intent?.hasExtra("result") == true) {

            var conversation = intent.getSerializableExtra("result") as Conversation
            var indexOf = messageAdapter?.mData?.indexOf(conversation) ?: -1
            if (indexOf != -1) {
                updateConversation()
            }

        }

    }


}
