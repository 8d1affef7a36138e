/*
 * Shows the full result list for one search category (friends, groups or conversations) and opens
 * the matching chat when a row is tapped. The caller passes the query, the category, an optional
 * room id and a crypto flag as intent extras through start, and the companion readers and lazy
 * properties read them back. onCreate sets the layout, picks the title and starts the category's
 * query on the view model. Creating the view model also registers an observer on its live data.
 * After a 200 ms delay, that observer gives the adapter the result list that matches the category.
 */
package com.evnovik.im.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.SearchMoreAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.core.model.SearchResult
import com.evnovik.im.viewmodel.SearchMoreViewModel
import com.evnovik.im.viewmodel.SearchRepository
import java.util.concurrent.Executors

class SearchMoreActivity : BaseToolbarActivity() {

    companion object {

        private const val QUERY_KEY = "query"

        private const val TYPE_KEY = "type"

        const val ROOM_ID_KEY = "roomId"

        const val FRIEND_KEY = "friend"

        const val GROUP_KEY = "group"

        const val CONVERSATION_KEY = "conversation"

        fun getQuery(intent: Intent) = intent.getStringExtra(QUERY_KEY)

        fun getType(intent: Intent) = intent.getStringExtra(TYPE_KEY)

        /**
         * roomId and isCrypto default to null and false. The crypto flag is stored under a literal
         * key, not a constant, so the repository lazy must read the same string.
         */
        fun start(context: Context, query: String, type: String, roomId: String? = null, isCrypto: Boolean = false) {
            context.startActivity(
                Intent(context, SearchMoreActivity::class.java)
                    .putExtra(QUERY_KEY, query)
                    .putExtra(ROOM_ID_KEY, roomId)
                    .putExtra(TYPE_KEY, type)
                    .putExtra("is_crypto", isCrypto)
            )
        }
    }

    /**
     * When started through start, the room id extra is present even when it is null. So it is the
     * ?: fallback, not hasExtra, that turns a missing id into an empty string.
     */
    private val searchRepository by lazy {
        SearchRepository(
            Executors.newSingleThreadExecutor(),
            false,
            if (intent.hasExtra(ROOM_ID_KEY)) intent.getStringExtra(ROOM_ID_KEY) ?: "" else "",
            intent.getBooleanExtra("is_crypto", false),
            CryptoSettingDao.isHidden()
        )
    }

    private val type by lazy {
        getType(intent)
    }

    private val query by lazy {
        getQuery(intent)
    }

    /**
     * Building the adapter calls findViewById and attaches it to the recycler view, so its first
     * use must come after setContentView. It is first used from the delayed observer callback.
     */
    private val searchMoreAdapter by lazy {
        SearchMoreAdapter(query ?: "").also { adapter ->
            adapter.setOnItemModelClickListener(object : SearchMoreAdapter.OnItemModelClickListener {
                override fun onConversationModel(conversation: Conversation) {
                    // More than one matching message opens a per-conversation list of matches.
                    // Otherwise the chat opens directly, positioned at the matched message when
                    // there is one.
                    if (conversation.searchCount > 1) {
                        SearchChatMessageActivity.start(this@SearchMoreActivity, conversation, query)
                    } else if (conversation.chatType == ConversationType.GROUP_CHAT.value) {
                        if (conversation.chatMessage != null) {
                            GroupChatActivity.start(this@SearchMoreActivity, conversation.chatMessage, query, conversation.groupInfo)
                        } else {
                            GroupChatActivity.start(this@SearchMoreActivity, conversation.groupInfo)
                        }
                    } else {
                        if (conversation.friendInfo != null) {
                            // Copies the conversation's encryption flag onto the friend before
                            // opening, so the chat screen gets the conversation's encrypted state.
                            conversation.friendInfo.isEncrypted = conversation.isEncrypted
                            if (conversation.chatMessage != null) {
                                ChatActivity.start(
                                    this@SearchMoreActivity,
                                    conversation.chatMessage,
                                    conversation.friendInfo
                                )
                            } else {
                                ChatActivity.start(this@SearchMoreActivity, conversation.friendInfo)
                            }
                        } else if (conversation.chatMessage != null) {
                            // Without friend info, the chat is opened by room id alone.
                            ChatActivity.start(this@SearchMoreActivity, conversation.chatMessage, conversation.roomId)
                        } else {
                            startActivity(ChatActivity.initIntent(this@SearchMoreActivity, conversation.roomId))
                        }
                    }
                }

                override fun onFriendModel(friendInfo: FriendInfo) {
                    // A chat opened from a contact result is always marked as not encrypted.
                    friendInfo.isEncrypted = false
                    ChatActivity.start(this@SearchMoreActivity, friendInfo)
                }

                override fun onGroupModel(groupInfo: GroupInfo) {
                    GroupChatActivity.start(this@SearchMoreActivity, groupInfo)
                }
            })
            findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        }
    }

    /**
     * The activity is the lifecycle owner, so updates arrive only while it is active. If
     * mMutableLiveData is null, the safe call attaches no observer and the list stays empty.
     */
    private val viewModel by lazy {
        SearchMoreViewModel(this, searchRepository, query).also { model ->
            model.mMutableLiveData?.observe(this, object : Observer<SearchResult?> {
                override fun onChanged(result: SearchResult?) {
                    // Each result is applied 200 ms later through a Handler on the observing
                    // thread's looper. A null result becomes SearchResult.EMPTY, which clears the
                    // list. An unknown type leaves the adapter untouched.
                    Handler().postDelayed(object : Runnable {
                        override fun run() {
                            val data = result ?: SearchResult.EMPTY
                            when (type) {
                                "friend" -> searchMoreAdapter.setData(data.friends)
                                "group" -> searchMoreAdapter.setData(data.groups)
                                "conversation" -> searchMoreAdapter.setData(data.conversations)
                                else -> {
                                }
                            }
                        }
                    }, 200)
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_more)
        // The type string selects both the query and the title. An unknown type runs no query and
        // leaves the title blank. The first access to viewModel here creates it and attaches its
        // observer before the query is issued.
        val title = when (type) {
            "friend" -> {
                viewModel.queryContacts(query)
                getString(R.string.contact)
            }
            "group" -> {
                viewModel.queryGroups(query)
                getString(R.string.group_chat)
            }
            "conversation" -> {
                viewModel.queryConversations(query)
                getString(R.string.chat_record)
            }
            else -> ""
        }

        this@SearchMoreActivity.title = title

    }
}
