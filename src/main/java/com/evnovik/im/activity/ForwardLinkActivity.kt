/*
 * Lets the user pick one or more target conversations and forwards a batch of chat messages to
 * each of them. The static start() helpers put an ArrayList of ChatMessage into the launch intent,
 * and initView() filters those messages and loads the forwardable conversations into
 * recentContactAdapter. Tapping a row toggles it in selectRecentContactAdapter, whose data list is
 * the current selection and is shown as a horizontal strip. The contact and group picker screens
 * add to that same selection through onActivityResult(). The "Complete" button calls
 * setMultiMessage(), which sends a copy of every message to every selected conversation on a
 * background thread and then finishes the activity. friendList runs alongside the selection for
 * single chats, and the right button's label always carries the current selection count.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.evnovik.im.R
import com.evnovik.im.adapter.RecentContactAdapter
import com.evnovik.im.adapter.SelectRecentContactAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.CommonHelper
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.ConversationDao
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.database.dao.GroupMemberDao
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.MessageEvent
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.fragment.ForwardSearchFragement
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.FileHelper
import com.evnovik.im.helper.SendUtils
import kotlinx.android.synthetic.main.activity_link2.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import java.util.UUID
import jp.wasabeef.recyclerview.animators.ScaleInAnimator

/**
 * Activity that keeps two linked lists: the full conversation list and the selected subset shown
 * as a horizontal strip above it.
 */
class ForwardLinkActivity : BaseToolbarActivity() {
    companion object {
        private const val CHAT_MESSAGE_LIST_KEY = "chat_message_list"

        /**
         * Round-trips the favorite through Gson JSON so that fields whose JSON names match become
         * ChatMessage fields; fields that don't match keep ChatMessage defaults.
         */
        fun start(context: Context, chatMessage: FavoriteRecord) {
            val f = Gson().toJson(chatMessage)
            val message = Gson().fromJson(f, ChatMessage::class.java)
            val messages = arrayListOf(message)
            start(context, messages)
        }

        fun start(context: Context, chatMessage: ChatMessage) {
            start(context, arrayListOf(chatMessage))
        }

        /**
         * ArrayList is Serializable, so the list travels as a single extra that initView() reads
         * back under the same key.
         */
        fun start(context: Context, chatMessage: ArrayList<ChatMessage>) {
            context.startActivity(
                Intent(context, ForwardLinkActivity::class.java).putExtra(
                    CHAT_MESSAGE_LIST_KEY,
                    chatMessage
                )
            )
        }
    }

    /**
     * Taken from the first forwarded message. It decides which conversations are listed and
     * whether picked friends are matched by their crypto room id.
     */
    private var isCryptoMessage = false
    private var searchFragment: ForwardSearchFragement? = null
    /**
     * Loaded from CryptoSettingDao in initView(); when true, onActivityResult() looks for picked
     * friends among the already listed rows.
     */
    private var isHideConversation = false
    private val selectRecyclerView: RecyclerView by lazy { selectLayout.findViewById<RecyclerView>(R.id.selectRecyclerView) }
    /**
     * Creating this adapter lazily also configures selectRecyclerView, so the first access wires
     * up the strip. Tapping a strip item deselects it.
     */
    private val selectRecentContactAdapter: SelectRecentContactAdapter by lazy {
        SelectRecentContactAdapter(this).apply {
            this.setOnItemClickListener(object :
                BaseRecyclerViewAdapter.OnItemClickListener {
                override fun onClicked(v: View, position: Int) {
                    val conversation = data[position] as Conversation
                    this@ForwardLinkActivity.removeChecked(conversation)
                    conversation.isSelect = false

                    // Puts the deselected conversation object back at the matching index in the
                    // main list so that its row redraws unchecked; -1 means the room is not
                    // listed.
                    val index = ChatHelper.getConversationByRoomId(
                        conversation.roomId,
                        recentContactAdapter.data
                    )
                    if (index != -1) {
                        recentContactAdapter.data.removeAt(index)
                        recentContactAdapter.data.add(index, conversation)
                        recentContactAdapter.notifyItemChanged(index)
                    }
                    horizontalVisibility()
                }
            })
            selectRecyclerView.layoutManager = LinearLayoutManager(this@ForwardLinkActivity, LinearLayoutManager.HORIZONTAL, false)
            val anim = ScaleInAnimator()
            selectRecyclerView.itemAnimator = anim
            selectRecyclerView.adapter = this
        }
    }
    /**
     * Constructing this adapter forces selectRecentContactAdapter to be created first.
     * onUpdateCount toggles: a conversation already in the selection is removed, otherwise it is
     * added.
     */
    private val recentContactAdapter: RecentContactAdapter by lazy {
        RecentContactAdapter(selectRecentContactAdapter).apply {
            this.setOnUpdateCountListener(object : RecentContactAdapter.OnUpdateCountListener {
                override fun onUpdateCount(position: Int) {
                    val conversation = this@apply.data[position] as Conversation
                    if (selectRecentContactAdapter.data.contains(conversation)) {
                        this@ForwardLinkActivity.removeChecked(conversation)
                    } else {
                        // friendList grows for both single and file-assistant chats, while
                        // removeChecked() only drops entries for the "single" type.
                        if (conversation.chatType == "single"
                            || conversation.chatType == ConversationType.FILE_ASSISTANT.value
                        ) {
                            friendList.add(conversation.friendInfo)
                        }
                        selectRecentContactAdapter.addMoreData(conversation)
                        this@ForwardLinkActivity.scrollPosition()
                        this@ForwardLinkActivity.setRightButtonClickEnable(true)
                        // The label is the Complete string with the count in parentheses, so three
                        // selected conversations give the string followed by "(3)".
                        this@ForwardLinkActivity.setRightButtonText(getString(R.string.Complete) + "(" + selectRecentContactAdapter.data.size + ")")
                    }
                    horizontalVisibility()
                }
            })
            recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this@ForwardLinkActivity)
            recyclerView.setHasFixedSize(true)
            recyclerView.adapter = this
        }
    }

    private val friendList by lazy {
        arrayListOf<FriendInfo>()
    }

    /**
     * The strip and its divider are shown only while at least one conversation is selected.
     */
    fun horizontalVisibility() {
        if (selectRecentContactAdapter.itemCount > 0) {
            selectLayout.display(true)
            line.visibility = View.VISIBLE
        } else {
            selectLayout.display(false)
            line.visibility = View.GONE
        }
    }

    private fun select(): Boolean {
        return false
    }

    /**
     * The search fragment is added once, on the first icon tap. Closing the search removes it and
     * clears the reference, so the next open creates a fresh one. Text changes are passed to it as
     * queries.
     */
    private fun initSearch() {
        searchIcon?.setOnClickListener {
            searchToolBackDisplay()
            if (searchFragment == null) {
                searchFragment = ForwardSearchFragement.newInstance()
                supportFragmentManager.beginTransaction().add(R.id.container, searchFragment!!, null).commit()
            }
        }
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {

            override fun onQueryTextSubmit(p0: String?) {
                SoftInputHelper.closeSoftKeyboard(recyclerView)
            }

            override fun onSearchClosed() {
                if (searchFragment != null) {
                    supportFragmentManager.beginTransaction().remove(searchFragment!!).commit()
                    searchFragment = null
                }
            }

            override fun onSearchTextChange(p0:String) {
                searchFragment?.updateSearchQuery(p0)
            }

        })
    }

    /**
     * Scrolls to the last position so that the most recently added selection is visible.
     */
    fun scrollPosition() {
        val manager = selectRecyclerView.layoutManager as LinearLayoutManager
        manager.scrollToPosition(selectRecentContactAdapter.itemCount - 1)
    }

    /**
     * Does nothing when nothing is selected. Otherwise it disables the button so the batch cannot
     * be sent twice, then sends selections × messages copies; for example, 2 conversations and 3
     * messages give 6 sends.
     */
    private fun setMultiMessage(list: List<ChatMessage>) {
        val saveList = selectRecentContactAdapter.data
        val userinfo = AppSharePre.getPersonalInfo()
        val sender = userinfo.id
        if (saveList.size > 0) {
            getTextRightView()?.isEnabled =false
            showLoadingPromptView()
            doAsync {
                for (conversation in saveList) {
                    for (msg in list) {
                        // Each target gets its own clone, so the source messages are never mutated
                        // and every send is saved as a separate row.
                        val message = msg.clone() as ChatMessage
                        message.sendState = 0
                        message.sender = sender
                        message.roomid = conversation.roomId
                        // A fresh UUID serves as both backId and messageId, so no two copies share
                        // an id.
                        val backId = UUID.randomUUID().toString()
                        FileHelper.copyMessageFile(message)
                        message.timestamp = System.currentTimeMillis()
                        message.backId = backId
                        message.unReadMessage = "0"
                        message.messageId = backId
                        // An image without a local path falls back to its image_path.
                        if (message.type == MessageType.IMAGE.type) {
                            if (message.local_path.isNullOrEmpty()) {
                                message.local_path = message.image_path
                            }
                        }

                        // sourceId is cleared when there is no fileKey and either the target is
                        // encrypted or the source message is crypto.
                        if (message.fileKey.isNullOrEmpty() && (conversation.isEncrypted || msg.isCrypto)) {
                            message.sourceId = null
                        }

                        Log.e("SendUtilsForward", "BackId:" + message.backId)

                        if (conversation.chatType == ConversationType.SINGLE_CHAT.value || conversation.chatType == ConversationType.FILE_ASSISTANT.value) {
                            var friend = conversation.friendInfo
                            // An encrypted target whose friend has no crypto room yet gets one set
                            // up synchronously. The message's room is only replaced when
                            // conversation.roomId was null.
                            if (conversation.isEncrypted && friend != null) { //转发到加密没建房间
                                if (friend.cryptoRoomId.isNullOrEmpty()) {
                                    CommonHelper.startNormalChatSynchronize(friend, true)
                                    if (message.roomid ==null) {
                                        message.roomid = friend.cryptoRoomId
                                    }
                                }
                            }

                            // The friend carries the conversation's encryption flag before
                            // SendUtils receives it.
                            friend?.isEncrypted = conversation.isEncrypted

                            // A crypto message sent to a friend who is not encrypted is stripped
                            // of its sourceId.
                            if(message.isCrypto && friend!=null &&!friend.isEncrypted){
                                message.sourceId = null
                            }

                            message.receiver = friend?.friend_id
                            message.save()
                            SendUtils(friend).sendMessageDistribute(message)
                        } else {
                            message.receiver = null
                            message.save()
                            val groupinfo = GroupDao.getGroupInfo(conversation.roomId)
                            if (groupinfo != null) {
                                // The crypto flag is 1 for encrypted conversations and 0
                                // otherwise. Encrypted groups load their member list into
                                // SendUtils, and plain groups drop sourceId.
                                message.setIsCryptoMessage(if (conversation.isEncrypted) 1 else 0)
                                var sendUtils = SendUtils(groupinfo)
                                if (conversation.isEncrypted) {
                                    var members = GroupMemberDao.getGroupMembers(groupinfo.roomId?:"")
                                    sendUtils.groupMembers = members
                                } else{
                                    message.sourceId = null
                                }

                                sendUtils.sendMessageDistribute(message)
                            }
                        }
                    }
                }

                // UI work goes back to the main thread; finish() runs only after every send has
                // been dispatched.
                this@ForwardLinkActivity.runOnUiThread {
                    dismissPromptView()
                    this@ForwardLinkActivity.finish()
                }
            }


        }
    }

    override fun initView() {
        super.initView()
        if (intent.hasExtra(CHAT_MESSAGE_LIST_KEY)) {
            val originalList = intent.getSerializableExtra(CHAT_MESSAGE_LIST_KEY) as List<ChatMessage>
            val list = arrayListOf<ChatMessage>()
            val forwardList = arrayListOf<ChatMessage>()
            val dataHelper: DataHelper = DataHelper
            for (item in originalList) {
                // Only messages that pass isFilterMessage are kept. If none pass, a toast is shown
                // and the activity closes; if some were dropped, the same toast is shown but
                // forwarding continues.
                if (dataHelper.isFilterMessage(item)) {
                    forwardList.add(item)
                }
            }
            list.addAll(forwardList)
            if (list.size == 0) {
                toast(getString(R.string.forward_error_tips))
                this@ForwardLinkActivity.finish()
                return
            }
            if (list.size != originalList.size) {
                toast(getString(R.string.forward_error_tips))
            }
            // The list is never empty here because the empty case returned above, so the crypto
            // flag always comes from the first kept message.
            if (list.isNotEmpty()) {
                val chatMessage = list[0]
                isCryptoMessage = chatMessage.isCrypto
            }

            // The click handler captures the filtered list, so only forwardable messages are sent.
            getTextRightView()?.apply {
                setOnClickListener {
                    setMultiMessage(list)
                }
            }


        }

        // The button stays disabled until something is selected. Without the intent extra,
        // isCryptoMessage stays false.
        setRightButtonClickEnable(false)
        initSearch()

        // The contact picker receives the friends of the current selection, presumably so that
        // they can be shown as already chosen.
        tvContact.setOnClickListener {
            var keyMembers = arrayListOf<FriendInfo>()
            val data = selectRecentContactAdapter.data
            if (data != null && data.isNotEmpty()) {
                for (conversation in selectRecentContactAdapter.data) {
                    if (conversation.friendInfo != null) {
                        keyMembers.add(conversation.friendInfo)
                    }
                }
            }
            ChooseLinkFirendsActivity.start(this@ForwardLinkActivity,keyMembers)
        }

        tvGroup.text = getString(R.string.select_group_chat)
        tvGroup.setOnClickListener {
            // Casts the adapter data to ArrayList and passes it together with the current count to
            // the group picker.
            val list = selectRecentContactAdapter.data as ArrayList<Conversation>
            ForwardGroupActivity.start(this@ForwardLinkActivity, list, selectRecentContactAdapter.itemCount)
        }

        // This must run after isCryptoMessage is set, because both flags shape the conversation
        // query.
        isHideConversation = CryptoSettingDao.isHidden()
        val conversations = ConversationDao.getConversationsToForward(isCryptoMessage, isHideConversation)

        recentContactAdapter.setNewData(ChatHelper.filterGroupDisMissList(conversations))

    }

    /**
     * Runs on the main thread and shows a toast only for the forwardActivity/toastSendMessage
     * pair.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        if (messageEvent.target == "forwardActivity" && messageEvent.behavior == "toastSendMessage") {
            toast(messageEvent.content)
        }
    }

    /**
     * Removes the conversation from the selection and from friendList, then updates the button. An
     * empty selection disables the button and shows the plain label; otherwise the label shows the
     * count.
     */
    fun removeChecked(conversation: Conversation?) {
        val saveList = selectRecentContactAdapter.data
        selectRecentContactAdapter.removeItem(conversation)

        if (conversation != null && conversation.chatType == "single") {
            val friendInfo = conversation.friendInfo
            if (friendInfo != null) {
                // Matches by friend_id and removes only the first match.
                var remove: FriendInfo? = null
                for (items in friendList) {
                    if (friendInfo.friend_id == items.friend_id) {
                        remove = items
                        break
                    }
                }
                if (remove != null) {
                    friendList.remove(remove)
                }
            }
        }

        if (saveList.size > 0) {
            setRightButtonClickEnable(true)
            setRightButtonText(getString(R.string.Complete) + "(" + saveList.size + ")")
        } else {
            setRightButtonClickEnable(false)
            setRightButtonText(getString(R.string.Complete))
        }
    }

    /**
     * Selects a room by id. A room with no stored Conversation gets a new row saved, marked single
     * or group by isSingle. An existing room is added only when no selected item already has that
     * roomId. The search toolbar is closed afterwards in every case.
     */
    fun selectItem(roomId: String, isSingle: Boolean = false) {
        var saveList = selectRecentContactAdapter.data
        var modifyList = recentContactAdapter.data

        val findFirst =
            DataSupport.where("roomid=?", roomId).findFirst(Conversation::class.java)
        if (findFirst == null) {
            val conversation = Conversation()
            conversation.roomId = roomId
            conversation.isSelect = true
            if (isSingle) {
                conversation.chatType = "single"
            } else {
                conversation.chatType = "group"
            }
            conversation.saveOrUpdate("roomid=?", roomId)
            if (!saveList.contains(conversation)) {
                if (conversation.chatType == "single") {
                    friendList.add(conversation.friendInfo)
                }
                selectRecentContactAdapter.addNewData(conversation)
                scrollPosition()
                setRightButtonClickEnable(true)
                // The count label is read from saveList after addNewData.
                setRightButtonText(getString(R.string.Complete) + "(" + saveList.size + ")")
            }
        } else if (saveList.none { it.roomId == roomId }) {
            if (findFirst.chatType == "single") {
                friendList.add(findFirst.friendInfo)
            }
            var index = ChatHelper.getConversationByRoomId(roomId, modifyList)
            findFirst.isSelect = true
            selectRecentContactAdapter.addNewData(findFirst)
            scrollPosition()
            recentContactAdapter.setData(index, findFirst)
            setRightButtonClickEnable(true)
            setRightButtonText(getString(R.string.Complete) + "(" + saveList.size + ")")
        }
        horizontalVisibility()
        searchToolbar?.close()
    }

    /**
     * Marks the listed row for this room as selected by replacing it with a freshly loaded
     * database row; the selection strip is not touched.
     */
    fun selectItemByFriend(roomId: String, isSingle: Boolean = false) {
        var modifyList = recentContactAdapter.data
        val findFirst =
            DataSupport.where("roomid=?", roomId).findFirst(Conversation::class.java)
        if (findFirst != null) {
            var index = ChatHelper.getConversationByRoomId(roomId, modifyList)
            if (index != -1) {
                findFirst.isSelect = true
                recentContactAdapter.data.removeAt(index)
                recentContactAdapter.data.add(index, findFirst)
                recentContactAdapter.notifyItemChanged(index)
            }
        }
    }

    /**
     * Results carrying the group request code are Conversation lists added directly to the
     * selection and ticked in the main list; any other request code is treated as a list of picked
     * friends.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == Activity.RESULT_OK && data != null) {
            if (data.hasExtra("result")) {
                if (requestCode == ForwardGroupActivity.GROUP_REQUEST_CODE) {
                    val conversations = data.getSerializableExtra("result") as ArrayList<Conversation>
                    selectRecentContactAdapter.addData(conversations)

                    for (conversation in conversations) {
                        recentContactAdapter.data.firstOrNull { it.roomId == conversation.roomId }
                            ?.setSelect(true)
                    }
                } else {
                    val users = data.getSerializableExtra("result") as ArrayList<FriendInfo>
                    for (user in users) {
                        var roomId = user.roomId
                        var found: Conversation? = null
                        var isEncrypted = false
                        // Listed rows are searched only when isHideConversation is true. A crypto
                        // message matches on cryptoRoomId and marks the result encrypted, falling
                        // back to that crypto id for a new row. Otherwise every friend becomes a
                        // new unencrypted row keyed by user.roomId.
                        if (isHideConversation) {
                            if (isCryptoMessage) {
                                val cryptoRoomId = user.cryptoRoomId
                                found =
                                    recentContactAdapter.data.find { cryptoRoomId == it.roomId }
                                if (found == null) {
                                    roomId = user.cryptoRoomId
                                } else {
                                    found.isEncrypted = true
                                }
                                isEncrypted = true
                            } else {
                                val roomId1 = user.roomId
                                found =
                                    recentContactAdapter.data.find { roomId1 == it.roomId }

                                if (found == null) {
                                    roomId = user.roomId
                                }
                            }
                        }
                        if (found == null) {
                            val conversation = Conversation()
                            conversation.roomId = roomId
                            conversation.setAvatar(user.avatar)
                            conversation.chatType = ConversationType.SINGLE_CHAT.value
                            conversation.name = user.showname
                            conversation.isEncrypted = isEncrypted
                            conversation.isSelect = true
                            selectRecentContactAdapter.addMoreData(conversation)
                        }else {
                            found.setSelect(true)
                            selectRecentContactAdapter.addMoreData(found)
                        }

                        // Every picked friend is added to friendList, and their plain-roomId row
                        // is marked, even when the selection used the crypto room.
                        friendList.add(user)
                        val roomId1 = user.roomId
                        selectItemByFriend(roomId1, false)
                    }
                }


                // Refreshes both lists and the count once after all the results are merged.
                scrollPosition()
                recentContactAdapter.notifyDataSetChanged()
                setRightButtonClickEnable(true)
                setRightButtonText(getString(R.string.Complete) + "(" + selectRecentContactAdapter.itemCount + ")")
                horizontalVisibility()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link2)
        setTitle(getString(R.string.select_contact))

        // Registered here and unregistered in onDestroy(), so onMessageEvent only fires while the
        // activity exists.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
