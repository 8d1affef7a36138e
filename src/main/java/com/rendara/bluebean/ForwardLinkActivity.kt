/*
 * Lets the user pick recent conversations, contacts or groups and forwards one copy of a single
 * chat message to each of them. The message comes in through the start intent and is cloned in
 * initView, with the current user set as sender. Favorite records are first converted into a
 * ChatMessage through a Gson round trip. Rows tapped in the recent list are mirrored in a
 * horizontal strip of selections, and friendList tracks the single and file-assistant picks for
 * the friend picker. The right toolbar button saves and sends a clone per selection, then closes
 * the screen. EventBus registration in onCreate is paired with unregistration in onDestroy.
 */
package com.rendara.bluebean

import adapter.RecentContactAdapter
import adapter.SelectRecentContactAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseRecyclerViewAdapter
import base.BaseToolbarActivity
import com.google.gson.Gson
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.ConversationCompare
import com.rendara.aillo.common.utils.SoftInputHelper
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.core.database.ChatMessage
import com.rendara.aillo.core.database.Conversation
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.dao.ConversationDao
import com.rendara.aillo.core.database.dao.GroupDao
import com.rendara.aillo.core.model.ConversationType
import com.rendara.aillo.core.model.MessageEvent
import fragment.ForwardSearchFragement
import helper.ChatHelper
import helper.SendUtils
import jp.wasabeef.recyclerview.animators.ScaleInAnimator
import kotlinx.android.synthetic.main.activity_link2.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.litepal.crud.DataSupport
import java.util.Collections
import java.util.UUID

class ForwardLinkActivity : BaseToolbarActivity() {

    /**
     * Non-null only while search is open: the search icon creates it and onSearchClosed removes it
     * and sets it back to null.
     */
    private var searchFragment: ForwardSearchFragement? = null

    companion object {
        private const val CHAT_MESSAGE_KEY = "chat_message"

        fun start(context: Context, chatMessage: ChatMessage) {
            val starter = Intent(context, ForwardLinkActivity::class.java)
                .putExtra(CHAT_MESSAGE_KEY, chatMessage)
            context.startActivity(starter)
        }

        fun start(context: Context, chatMessage: FavoriteRecord) {
            // Converts the record by writing it to JSON and parsing that back, so only fields
            // whose JSON names match ChatMessage fields carry over.
            val cm = Gson().fromJson(Gson().toJson(chatMessage), ChatMessage::class.java)
            val starter = Intent(context, ForwardLinkActivity::class.java)
                .putExtra(CHAT_MESSAGE_KEY, cm)
            context.startActivity(starter)
        }

    }

    /**
     * Lazy, and its first access also attaches it to recyclerView, so it must not be touched
     * before setContentView has run in onCreate.
     */
    private val recentContactAdapter: RecentContactAdapter by lazy {

        val adapter = RecentContactAdapter(this)
        adapter.setOnUpdateCountListener(object : RecentContactAdapter.OnUpdateCountListener {
            // Tapping a row toggles it: a row already in the selected strip is removed through
            // removeChecked, otherwise it is added and the Complete button is enabled with a
            // count.
            override fun onUpdateCount(position: Int) {
                val conversation = adapter.data[position]
                val list = selectRecentContactAdapter.data
                if (list.contains(conversation)) {
                    removeChecked(conversation)
                } else {
                    // Only single and file-assistant conversations have their friendInfo tracked;
                    // removeChecked applies the same test when it removes them.
                    if (conversation.chatType == "single" || conversation.chatType == ConversationType.FILE_ASSISTANT.value) {
                        friendList.add(conversation.friendInfo)
                    }
                    selectRecentContactAdapter.addNewData(conversation)
                    scrollPosition()
                    setRightButtonClickEnable(true)
                    setRightButtonText(getString(R.string.Complete) + "(" + list.size + ")")
                }
                horizontalVisibility()
            }
        })

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.adapter = adapter

        adapter
    }

    /**
     * Horizontal strip of chosen conversations; tapping an item deselects it and redraws the
     * matching row in the recent list so its checked state clears.
     */
    private val selectRecentContactAdapter: SelectRecentContactAdapter by lazy {
        val adapter = SelectRecentContactAdapter(this)
        adapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
            override fun onClicked(view: View, position: Int) {
                val conversation = adapter.data[position]
                removeChecked(conversation)
                conversation.isSelect = false

                recentContactAdapter.notifyItemChanged(recentContactAdapter.data.indexOf(conversation))
                horizontalVisibility()
            }
        })
        selectRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        selectRecyclerView.itemAnimator = ScaleInAnimator()
        selectRecyclerView.adapter = adapter

        adapter
    }
    /**
     * The strip's RecyclerView sits inside the selectLayout container, so it is looked up there.
     */
    private val selectRecyclerView: RecyclerView by lazy { selectLayout.findViewById<RecyclerView>(R.id.selectRecyclerView) }

    /**
     * Friend selections passed to ForwardFriendActivity; entries are matched by friend_id when
     * removed.
     */
    private val friendList by lazy { ArrayList<FriendInfo>() }
    /**
     * Keeps the start of the strip in view after an item is added.
     */
    internal fun scrollPosition(){
        (selectRecyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
    }



    /**
     * Handles only events targeted at "forwardActivity" with behavior "toastSendMessage", showing
     * their content as a toast; all other events are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(messageEvent: MessageEvent) {
        if (messageEvent.target == "forwardActivity") {
            when (messageEvent.behavior) {
                "toastSendMessage" -> {
                    val content = messageEvent.content
                    toast(content)
                }
            }
        }
    }
    /**
     * Removes the conversation from the strip and its first friendList entry with the same
     * friend_id, then resets the Complete button from the remaining count: enabled with "(n)", or
     * disabled with the bare label when nothing is left.
     */
    fun removeChecked(model: Conversation) {
        val list = selectRecentContactAdapter.data
        selectRecentContactAdapter.removeItem(model)
        if (model.chatType == "single" || model.chatType == ConversationType.FILE_ASSISTANT.value) {
            val friendInfo = model.friendInfo
            val firstOrNull = friendList.firstOrNull { friendInfo.friend_id == it.friend_id}
            if (firstOrNull != null) {
                friendList.remove(firstOrNull)
            }

        }
        //设置完成的显示状态
        if (list.size > 0) {
            setRightButtonClickEnable(true)
            setRightButtonText(getString(R.string.Complete) + "(" + list.size + ")")
        } else {
            setRightButtonClickEnable(false)
            val mostString = getString(R.string.Complete)
            setRightButtonText(mostString)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_link2)
        val string = getString(R.string.select_contact)
        setTitle(string)
        EventBus.getDefault().register(this)
    }

    override fun initView() {
        super.initView()
        // The activity must be started through start(), otherwise this cast throws; cloning leaves
        // the intent's copy untouched while sender and sendState are reset.
        val serializableExtra = intent.getSerializableExtra(CHAT_MESSAGE_KEY) as ChatMessage
        val chatMessage = serializableExtra.clone() as ChatMessage
        val personalInfo = AppSharePre.getPersonalInfo()
        chatMessage.sender = personalInfo.id
        chatMessage.sendState = 0
        // Complete stays disabled until the first selection enables it.
        setRightButtonClickEnable(false)
        getTextRightView()?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val list = selectRecentContactAdapter.data
                if (list.size > 0){
                    // Disabled at once so a second tap before finish() cannot send the message
                    // again.
                    getTextRightView()?.isEnabled= false
                    for (item in list) {
                        // Each target gets its own clone with a fresh UUID used as both messageId
                        // and backId and the current time as timestamp.
                        val message = chatMessage.clone() as ChatMessage
                        message.roomid = item.roomId
                        val uuid = UUID.randomUUID().toString()
                        message.timestamp = System.currentTimeMillis()
                        message.messageId = uuid
                        message.backId = uuid

                        // Anything that is not single or file-assistant is treated as a group: it
                        // has no receiver, and it is saved and announced before the group lookup,
                        // so it is stored locally even when no group info is found and nothing is
                        // sent.
                        if (item.chatType != "single" && item.chatType != ConversationType.FILE_ASSISTANT.value) {
                            message.receiver = null
                            message.save()
                            EventBus.getDefault().post(MessageEvent("GroupChatActivity","updateMessage",message))
                            val groupInfo = GroupDao.getGroupInfo(item.roomId)
                            if  (groupInfo != null) {
                                SendUtils(groupInfo).sendMessageDistribute(message)
                            }
                        } else {
                            val friendInfo = item.friendInfo
                            // Direct chats address the message to the friend's id.
                            message.receiver = friendInfo.friend_id

                            message.save()
                            EventBus.getDefault().post(MessageEvent("chatActivity","updateMessage",message))
                            SendUtils(friendInfo).sendMessageDistribute(message)
                        }
                        // The chat list is notified for every target, group or single.
                        EventBus.getDefault().post(MessageEvent("chatFragment","updateMessage",message))
                    }
                    finish()
                }

            }

        })

        initSearch()

        // The current friend selections go along to the contact picker.
        tvContact.setOnClickListener {
            ForwardFriendActivity.start(this, chatMessage, friendList)
        }
        // 选择群组
        tvGroup.text = getString(R.string.select_group_chat)
        tvGroup.setOnClickListener {
            ForwardGroupActivity.start(this, chatMessage)
        }

        // The recent list shows forwardable conversations, filtered by ChatHelper.filterBlankList
        // and ordered by ConversationCompare.
        var nullList = ConversationDao.getConversationsFromForward()
        nullList = ChatHelper.filterBlankList(nullList)
        Collections.sort(nullList, ConversationCompare())
        recentContactAdapter.setData(nullList)
    }

    private fun initSearch(){

        getSearchIcon()?.setOnClickListener { v ->
            searchToolBackDisplay()
            // The search fragment is added to R.id.container only once, so repeated icon taps
            // reuse the existing fragment.
            if (searchFragment == null){
                searchFragment = ForwardSearchFragement.newInstance()
                supportFragmentManager.beginTransaction()
                    .add(R.id.container,searchFragment!!, null).commit()
            }
        }

        getSearchToolbar()?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchTextChange(text: String) {
                searchFragment?.updateSearchQuery(text)
            }

            override fun onQueryTextSubmit(text: String) {
                // Submitting a query only hides the keyboard; results follow each text change
                // through updateSearchQuery.
                SoftInputHelper.closeSoftKeyboard(recyclerView)
            }

            override fun onSearchClosed() {
                if (searchFragment != null){
                    supportFragmentManager.beginTransaction()
                        .remove(searchFragment!!).commit()
                    searchFragment = null
                }
            }

        })
    }

    /**
     * Selects a room by id. When no Conversation row exists, one is created as "single" or "group"
     * according to isSingle, saved, and added if not already selected. An existing row is marked
     * selected, added to the strip and updated in the recent list at the index from
     * ChatHelper.getConversationByRoomId. In both cases a single chat's friendInfo goes into
     * friendList and the search toolbar is collapsed afterwards.
     */
    fun selectItem(roomId: String, isSingle: Boolean = false) {
        val list = selectRecentContactAdapter.data
        val recentContactList = recentContactAdapter.data

        // LitePal query on the roomid column; findFirst returns null when no row matches.
        var conversation = DataSupport.where("roomid=?", roomId)
            .findFirst(Conversation::class.java)

        if (conversation == null){
            conversation = Conversation()
            conversation.roomId = roomId
            conversation.isSelect = true
            if (isSingle) {
                conversation.chatType = "single"
            } else {
                conversation.chatType = "group"
            }
            // saveOrUpdate keyed on roomid inserts the row or updates the one already stored for
            // that room.
            conversation.saveOrUpdate("roomid=?", roomId)
            if (!list.contains(conversation)){
                if (conversation.chatType == "single") {
                    friendList.add(conversation.friendInfo)
                }
                selectRecentContactAdapter.addNewData(conversation)
                scrollPosition()
                setRightButtonClickEnable(true)
                setRightButtonText(getString(R.string.Complete) + "(" + list.size + ")")
            }
        }else{
            if (conversation.chatType == "single") {
                friendList.add(conversation.friendInfo)
            }
            val index = ChatHelper.getConversationByRoomId(roomId,recentContactList)
            conversation.isSelect = true
            selectRecentContactAdapter.addNewData(conversation)
            scrollPosition()
            recentContactAdapter.changeData(conversation,index)
            //设置完成的显示状态
            setRightButtonClickEnable(true)
            setRightButtonText(getString(R.string.Complete) + "(" + list.size + ")")
        }
        val toolbar = getSearchToolbar()
        toolbar?.collapse()
    }


    /**
     * Shows the strip and its divider line only while at least one conversation is selected, and
     * hides both when the selection is empty.
     */
    internal fun horizontalVisibility() {

        if (selectRecentContactAdapter.itemCount > 0) {
            selectLayout.display(true)
            line.visibility = View.VISIBLE
        } else {
            selectLayout.display(false)
            line.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in onCreate so the bus stops delivering events to this
        // finished activity.
        EventBus.getDefault().unregister(this)
    }
}
