/*
 * All stored groups are read once, on first use of the adapter, and updateSearchQuery narrows them
 * through the adapter's Filter. A tap starts GroupChatActivity with the tapped group in the
 * groupInfoList extra.
 */
package com.evnovik.im.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.activity.GroupChatActivity
import com.evnovik.im.adapter.GroupSearchAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.core.database.dao.GroupDao

/**
 * The results of GroupListSearchActivity: the stored groups filtered by name as the query changes;
 * a tap opens the group chat.
 */
class GroupSearchFragment : Fragment() {

    /**
     * Lazy, so the database is read when the view is built or when the first query comes,
     * whichever is first; groups stored after that are not seen.
     */
    private val searchAdapter by lazy { GroupSearchAdapter(GroupDao.getGroupsAll()) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = searchAdapter
        searchAdapter.setOnItemClickListener(object : BaseRecyclerViewAdapter.OnItemClickListener {
            override fun onClicked(view: View, i: Int) {
                startActivity(Intent(activity, GroupChatActivity::class.java)
                        .putExtra("groupInfoList", searchAdapter.getData()[i]))
            }
        })
    }

    fun updateSearchQuery(query: String) {
        // Android's Filter runs on a worker thread and publishes on the main thread, so the list
        // updates after this returns.
        searchAdapter.filter.filter(query)
    }
}
