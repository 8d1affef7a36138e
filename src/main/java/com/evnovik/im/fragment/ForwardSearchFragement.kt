/*
 * The host activity feeds each query to updateSearchQuery. That method runs the lookups on the
 * calling thread and replaces the list's adapter with a new SearchMoreAdapter holding friends,
 * then groups. A tap reaches select, which hands the room id to whichever of the two picker
 * activities hosts the fragment.
 */
package com.evnovik.im.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.activity.ForwardLinkActivity
import com.evnovik.im.activity.ShareActivity
import com.evnovik.im.adapter.SearchMoreAdapter
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.FriendInfoDao
import com.evnovik.im.core.database.dao.GroupDao
import com.evnovik.im.core.model.ConversationType

/**
 * The search of the forward and share pickers (ForwardLinkActivity, ShareActivity): friends whose
 * name or mobile holds the query and groups whose name holds it; a tap selects that chat.
 */
class ForwardSearchFragement : Fragment() {
    companion object {
        fun newInstance() = ForwardSearchFragement()
    }

    /**
     * Null until onViewCreated, so a query sent before then sets no adapter.
     */
    private var recyclerView: RecyclerView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView?.layoutManager = LinearLayoutManager(context)
    }

    fun updateSearchQuery(query: String) {
        val results = arrayListOf<Any>()
        // An empty query leaves results empty, so the new adapter clears the shown list.
        if (query.isNotEmpty()) {
            results.addAll(FriendInfoDao.getFriendInfoFromSearch(query))
            // The group match is done in memory and is case-sensitive, and a group with a null
            // name never matches.
            results.addAll(GroupDao.getGroupsAll().filter { it.name?.contains(query) == true })
        }
        recyclerView?.adapter = SearchMoreAdapter(query).apply {
            setData(results)
            setOnItemModelClickListener(object : SearchMoreAdapter.OnItemModelClickListener {
                override fun onFriendModel(friendInfo: FriendInfo) {
                    // A friend or group without a room id is ignored on tap.
                    friendInfo.roomId?.let { select(it, true) }
                }

                override fun onGroupModel(groupInfo: GroupInfo) {
                    groupInfo.roomId?.let { select(it, false) }
                }

                // Every chat type other than a group chat is treated as one-to-one.
                override fun onConversationModel(conversation: Conversation) {
                    select(conversation.roomId, conversation.chatType != ConversationType.GROUP_CHAT.value)
                }
            })
        }
    }

    private fun select(roomId: String, isSingle: Boolean) {
        // Any other host gets nothing, so a tap does nothing there.
        when (val host = activity) {
            is ForwardLinkActivity -> host.selectItem(roomId, isSingle)
            is ShareActivity -> host.selectItemByFriend(roomId, true)
        }
    }
}
