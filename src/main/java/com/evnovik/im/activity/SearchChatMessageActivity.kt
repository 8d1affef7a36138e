/*
 * Lists the messages of one conversation that match a query passed in the starting intent, and
 * opens the chat at a tapped result. onCreate reads the Conversation extra and decides whether it
 * is a group chat. For groups it loads the members, first from the local LitePal table and from
 * the server only when the table has no rows for the room. It then asks SearchChatMessageViewModel
 * for matching messages. Both lazy observers feed the same adapter, which is built on first use
 * together with its title header and its RecyclerView binding.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.SearchChatMessageAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.viewmodel.DataViewModel
import com.evnovik.im.viewmodel.SearchChatMessageViewModel
import com.evnovik.im.views.HeaderAndFooterWrapper
import org.litepal.crud.DataSupport

class SearchChatMessageActivity : BaseToolbarActivity() {
    companion object {
        private const val CONVERSATION_KEY = "conversation"

        private const val QUERY_KEY = "query"

        /**
         * A missing extra makes this cast fail, so the activity must be started through start(),
         * which always stores a Conversation under this key.
         */
        private fun getConversation(intent: Intent): Conversation {
            return intent.getSerializableExtra(CONVERSATION_KEY) as Conversation
        }

        /**
         * query may be null. It is stored unchanged and later passed to both the message search
         * and the chat screen opened from a result.
         */
        fun start(ctx: Context,conversation: Conversation,query:String?) {
            Intent(ctx, SearchChatMessageActivity::class.java)
                    .putExtra(CONVERSATION_KEY, conversation)
                    .putExtra(QUERY_KEY,query).also {
                        ctx.startActivity(it)
                    }
        }
    }

    private val viewModel: SearchChatMessageViewModel by lazy {
        val model = ViewModelProviders.of(this).get(SearchChatMessageViewModel::class.java)
        // Each delivered list replaces the adapter's data. The wrapper is notified because it, not
        // the adapter, is bound to the RecyclerView.
        model.observe(this, Observer {
            searchChatMessageAdapter.setData(it)
            footerWrapper?.notifyDataSetChanged()
        })
        model
    }
    private val dataViewModel by lazy {
        val dataViewModel  = DataViewModel<List<GroupMember>>()
        dataViewModel.observe(this, Observer {
            searchChatMessageAdapter.setMemberList(it)
            footerWrapper?.notifyDataSetChanged()
        })
        dataViewModel
    }

    private fun loadGroupMember() {
        if (isGroupChat) {
            val list = DataSupport.where("roomId=?", conversation?.roomId).find(GroupMember::class.java)
            if (list.isEmpty()) {
                // The empty-string fallback keeps the request argument non-null when the
                // conversation has no roomId.
                val roomId = conversation?.roomId ?: ""
                ChatInterface.getGroupMember(roomId, object : BaseRequestCallback<ArrayList<GroupMember>>() {
                    override fun onSuccess(data: ArrayList<GroupMember>) {
                        dataViewModel.value = data
                    }
                })
            } else {
                dataViewModel.value = list
            }
        }
    }

    /**
     * Assigned in onCreate before loadGroupMember and the view model call, which are the first
     * code paths to read it.
     */
    private var conversation: Conversation? =null

    /*
    * 是否为群聊
    * */
    private var isGroupChat = false

    private val searchChatMessageAdapter by lazy {
        val searchChatMessageAdapter = SearchChatMessageAdapter(conversation)
        searchChatMessageAdapter.setOnItemClickListener(object :BaseRecyclerViewAdapter.OnItemClickListener{
            override fun onClicked(view: View?, position: Int) {
                searchChatMessageAdapter.also {
                    // Positions include the header row added by the wrapper, so 1 is subtracted.
                    // For example, the first message sits at position 1 and maps to data[0].
                    val chatMessage = it.data[position-1]
                    if (isGroupChat){
                        val groupInfo = conversation?.groupInfo
                        groupInfo?.apply {

                            // Overwrites the group info's encryption flag with 1 or 0 from the
                            // conversation before it is passed to the group chat screen.
                            setIsEncryptGroup(if (conversation?.isEncrypted == true){
                                1
                            }else {
                                0
                            })
                        }

                        GroupChatActivity.start(this@SearchChatMessageActivity, chatMessage,intent.getStringExtra(QUERY_KEY),groupInfo)
                    }else {
                        with(conversation?.friendInfo){

                            // A private chat opens with the friend's info, marked with the
                            // conversation's encryption state, when the conversation carries that
                            // info. Otherwise only the room id is passed.
                            if (this !=null){
                                setEncrypted(conversation?.isEncrypted?:false)
                                ChatActivity.start(this@SearchChatMessageActivity,chatMessage, this)
                            }else {
                                ChatActivity.start(this@SearchChatMessageActivity,chatMessage, conversation?.roomId)
                            }
                        }
                    }
                }
            }
        })
        val titleView = LayoutInflater.from(this@SearchChatMessageActivity).inflate(R.layout.view_title_textview,null).also {
            val tvTitle = it.findViewById<TextView>(com.evnovik.im.base.R.id.tvTitle)
            // The header reads the conversation name followed by the chat-record string. A null
            // name would show as the text "null".
            tvTitle.text = "${conversation?.name}${getString(R.string.chat_record)}"
        }
        // The RecyclerView gets the wrapper, which is why click positions are offset by one.
        footerWrapper = HeaderAndFooterWrapper(searchChatMessageAdapter)
        footerWrapper?.addHeaderView(titleView)
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = footerWrapper
        searchChatMessageAdapter
    }

    private var footerWrapper: HeaderAndFooterWrapper? =null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_more)
        setTitle(getString(R.string.chat_record))
        val from = getConversation(intent)
        conversation = from
        isGroupChat = conversation?.chatType == ConversationType.GROUP_CHAT.value
        loadGroupMember()
        // Runs last, so that conversation and isGroupChat are already set when the adapter and the
        // click handler read them.
        viewModel.getChatMessages(intent.getStringExtra(QUERY_KEY),conversation)
    }
}
