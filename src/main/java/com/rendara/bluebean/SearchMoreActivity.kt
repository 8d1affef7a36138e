/*
 * Shows the full result list for one search category (friends, groups or conversations), chosen by
 * the type extra that start puts on the intent. onCreate sets the title from that type and asks
 * the view model to query that category. Results return through the view model's live data. An
 * observer passes the matching list to the adapter 200 ms after each emission, and the adapter
 * attaches itself to the recycler view on first use.
 */
package com.rendara.bluebean

import adapter.SearchMoreAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.rendara.aillo.core.database.Conversation
import com.rendara.aillo.core.database.FriendInfo
import com.rendara.aillo.core.database.GroupInfo
import com.rendara.aillo.core.database.dao.CryptoSettingDao
import com.rendara.aillo.core.model.SearchResult
import java.util.concurrent.Executors
import viewmodel.SearchMoreViewModel
import viewmodel.SearchRepository

class SearchMoreActivity : BaseToolbarActivity() {
    /**
     * The room id becomes an empty string when the extra is absent and also when start stored a
     * null roomId, because putExtra with null still makes hasExtra true.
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
    /**
     * Built lazily on the first result delivery. It looks up the recycler view inside apply, so it
     * must not be touched before setContentView runs in onCreate.
     */
    private val searchMoreAdapter by lazy {
        SearchMoreAdapter(query).apply {
            setOnItemModelClickListener(object : SearchMoreAdapter.OnItemModelClickListener {
                override fun onFriendModel(friendInfo: FriendInfo) {
                    // Clicking a friend item opens that contact's info screen.
                    ContactInfoActivity.start(this@SearchMoreActivity, friendInfo)
                }

                override fun onGroupModel(groupInfo: GroupInfo) {

                }

                override fun onConversationModel(conversation: Conversation) {

                }
            })
            findViewById<RecyclerView>(R.id.recyclerView).adapter = this
        }
    }
    /**
     * Created on its first access in onCreate, so the observer is registered before the first
     * query call.
     */
    private val viewModel: SearchMoreViewModel by lazy {
        SearchMoreViewModel(
            this, searchRepository, query
        ).apply {
            mMutableLiveData?.observe(this@SearchMoreActivity) { searchResult: SearchResult? ->
                Handler().postDelayed({
                    // A null emission becomes an empty result, so the adapter still receives a
                    // list.
                    val result = searchResult ?: SearchResult.EMPTY
                    when (type) {
                        SearchMoreActivity.FRIEND_KEY -> searchMoreAdapter.setData(result.friends)
                        SearchMoreActivity.GROUP_KEY -> searchMoreAdapter.setData(result.groups)
                        SearchMoreActivity.CONVERSATION_KEY -> searchMoreAdapter.setData(result.conversations)
                    }
                }, 200)
            }
        }
    }
    private val type by lazy { getType(intent) }
    private val query by lazy { getQuery(intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_more)

        // Each branch starts the category query and also gives the toolbar title. An unrecognized
        // type gets an empty title, runs no query and never creates the view model.
        title = when (type) {
            SearchMoreActivity.FRIEND_KEY -> {
                viewModel.queryContacts(query)
                getString(R.string.contact)
            }
            SearchMoreActivity.GROUP_KEY -> {
                viewModel.queryGroups(query)
                getString(R.string.group_chat)
            }
            SearchMoreActivity.CONVERSATION_KEY -> {
                viewModel.queryConversations(query)
                getString(R.string.chat_record)
            }
            else -> ""
        }
    }

    companion object {
        private const val QUERY_KEY = "query"
        private const val TYPE_KEY = "type"
        const val ROOM_ID_KEY = "roomId"
        const val FRIEND_KEY = "friend"
        const val GROUP_KEY = "group"
        const val CONVERSATION_KEY = "conversation"
        /**
         * type should be FRIEND_KEY, GROUP_KEY or CONVERSATION_KEY. Any other value opens an
         * untitled screen that runs no query.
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

        fun getQuery(intent: Intent): String {
            return intent.getStringExtra(QUERY_KEY)
        }

        fun getType(intent: Intent): String {
            return intent.getStringExtra(TYPE_KEY)
        }
    }
}
