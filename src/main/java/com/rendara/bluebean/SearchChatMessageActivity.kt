/*
 * Shows the chat messages in one conversation that match a search query, both passed in through
 * the Intent by start. onCreate reads the conversation and works out whether it is a group chat.
 * For a group chat it then loads the members, from the local database or from the network. Last,
 * it asks the view model for the matching messages. The lazy view models add observers that send
 * results to the adapter. The first of them to fire builds the adapter and attaches it to the
 * RecyclerView, so setContentView and the conversation must be set before then.
 */
package com.rendara.bluebean

import adapter.SearchChatMessageAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.rendara.aillo.core.database.Conversation
import com.rendara.aillo.core.database.GroupMember
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.ConversationType
import helper.ChatInterface
import org.litepal.crud.DataSupport
import viewmodel.DataViewModel
import viewmodel.SearchChatMessageViewModel
import views.HeaderAndFooterWrapper

class SearchChatMessageActivity : BaseToolbarActivity() {

    /**
     * Stays null until onCreate reads it from the Intent.
     */
    private var conversation: Conversation? = null
    private var isGroupChat: Boolean = false
    /**
     * Assigned only when the adapter is first built. The observers notify this wrapper, not the
     * inner adapter, because the RecyclerView holds the wrapper.
     */
    private var footerWrapper: HeaderAndFooterWrapper? = null

    /**
     * The adapter takes the conversation as it stands on first access, so it must not be touched
     * before onCreate sets the conversation.
     */
    private val searchChatMessageAdapter: SearchChatMessageAdapter by lazy {
        val adapter = SearchChatMessageAdapter(conversation)
        adapter.setOnItemClickListener { _, position ->
            val list = adapter.data
            // position counts the header view
            val chatMessage = list[position - 1]
            if (isGroupChat) {
                var groupInfo = conversation?.groupInfo
                // A true isEncrypted gives 1, while false or null gives 0.
                groupInfo?.isEncryptGroup = if (conversation?.isEncrypted == true) 1 else 0
                val query = intent.getStringExtra(QUERY_KEY)
                GroupChatActivity.start(this@SearchChatMessageActivity, chatMessage, query, groupInfo)
            } else {
                val friendInfo = conversation?.friendInfo
                if (friendInfo != null) {
                    // A null encryption flag counts as not encrypted.
                    friendInfo.isEncrypted = conversation?.isEncrypted?:false
                    ChatActivity.start(this@SearchChatMessageActivity, chatMessage, friendInfo)
                } else {
                    // With no friend info, the chat opens by room id instead.
                    ChatActivity.start(this@SearchChatMessageActivity, chatMessage, conversation?.roomId)
                }
            }
        }

        val layoutInflater = LayoutInflater.from(this)
        val title = layoutInflater.inflate(R.layout.view_title_textview, null)
        val titleView = title.findViewById<TextView>(com.ixdania.contact.R.id.tvTitle)
        titleView.text = "${conversation?.name}${getString(R.string.chat_record)}"
        footerWrapper = HeaderAndFooterWrapper(adapter)
        footerWrapper?.addHeaderView(title)
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        // The header added above is why the click handler subtracts one from the position.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = footerWrapper
        adapter
    }

    companion object {

        private const val QUERY_KEY = "query"
        private const val CONVERSATION_KEY = "conversation"

        fun start(context: Context, conversation: Conversation, query: String) {
            context.startActivity(Intent(context, SearchChatMessageActivity::class.java)
                    .putExtra(CONVERSATION_KEY, conversation)
                    .putExtra(QUERY_KEY, query))
        }

        private fun getConversation(intent: Intent): Conversation {
            // If the extra is missing, the cast throws, so the activity needs to be launched
            // through start.
            return intent.getSerializableExtra(CONVERSATION_KEY) as Conversation
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_more)
        setTitle(getString(R.string.chat_record))
        conversation = getConversation(intent)
        // With a null conversation, the comparison is false and the screen acts as a one-to-one
        // chat.
        isGroupChat = conversation?.chatType == ConversationType.GROUP_CHAT.value
        loadGroupMember()
        viewModel.getChatMessages(intent.getStringExtra(QUERY_KEY), conversation)
    }

    private fun loadGroupMember() {
        if (isGroupChat) {
            // The members are first read from the local database by room id, and the network is
            // asked only when none are stored.
            val groupMembers = DataSupport.where("roomId=?", conversation?.roomId)
                    .find(GroupMember::class.java)
            if (groupMembers.isEmpty()) {
                val roomId: String = conversation?.roomId ?: ""
                ChatInterface.getGroupMember(roomId,
                        object : BaseRequestCallback<ArrayList<GroupMember>>() {
                            override fun onSuccess(data: ArrayList<GroupMember>) {
                                // Network results go through the same view model as cached ones,
                                // so the adapter receives them the same way. No failure handler is
                                // overridden, so a failed request leaves the member list unset.
                                dataViewModel.setValue(data)
                            }
                        })
            } else {
                dataViewModel.setValue(groupMembers)
            }
        }
    }

    /**
     * First accessed in onCreate. It gets a ViewModel scoped to this activity and adds the
     * observer before any messages are requested.
     */
    private val viewModel: SearchChatMessageViewModel by lazy {
        val searchChatMessageViewModel = ViewModelProviders.of(this)
                .get(SearchChatMessageViewModel::class.java)
        searchChatMessageViewModel.observe(this, Observer {
            searchChatMessageAdapter.setData(it)
            footerWrapper?.notifyDataSetChanged()
        })
        searchChatMessageViewModel
    }

    /**
     * Built directly rather than through ViewModelProviders, so each activity instance gets its
     * own. It is only ever accessed for group chats.
     */
    private val dataViewModel: DataViewModel<List<GroupMember>>by lazy {
        val groupMemberViewModel = DataViewModel<List<GroupMember>>()
        groupMemberViewModel.observe(this, Observer {
            searchChatMessageAdapter.setMemberList(it)
            footerWrapper?.notifyDataSetChanged()
        })
        groupMemberViewModel
    }
}
