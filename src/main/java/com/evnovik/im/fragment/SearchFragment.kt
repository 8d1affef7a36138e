/*
 * Queries go to SearchViewModel, which works with SearchRepository on a single background thread
 * and posts a SearchResult to LiveData. showResult then rebuilds every section of the
 * SectionedRecyclerViewAdapter. The repository and view model are lazy, so the first
 * updateSearchQuery builds both, and the observer follows the fragment's lifecycle.
 * clearAllSections empties the list and hides the no-result tip without running a query.
 */
package com.evnovik.im.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.activity.ChatActivity
import com.evnovik.im.activity.GroupChatActivity
import com.evnovik.im.adapter.ConversationSection
import com.evnovik.im.adapter.FriendSection
import com.evnovik.im.adapter.GroupSection
import com.evnovik.im.adapter.SearchMobileSection
import com.evnovik.im.common.listener.OnItemClickListener
import com.evnovik.im.common.widget.section.SectionedRecyclerViewAdapter
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.database.dao.CryptoSettingDao
import com.evnovik.im.core.model.SearchResult
import com.evnovik.im.viewmodel.SearchRepository
import com.evnovik.im.viewmodel.SearchViewModel
import java.util.concurrent.Executors

/**
 * The results of SearchActivity: contacts, groups and chat records that match the query, three of
 * each with a footer that opens SearchMoreActivity when there are more. A number also offers the
 * lookup of a user by mobile (SearchMobileSection).
 */
class SearchFragment : Fragment() {

    /**
     * Set only through newInstance. It must be set before the first query, because the repository
     * reads it when it is built; the group and record sections get it too.
     */
    private var isCrypto = false

    private val sectionAdapter by lazy { SectionedRecyclerViewAdapter() }

    private val searchRepository by lazy {
        // Built with the crypto flag and CryptoSettingDao.isHidden() as they stand at the first
        // query, so later changes to either are not seen.
        SearchRepository(Executors.newSingleThreadExecutor(), false, "", isCrypto, CryptoSettingDao.isHidden())
    }

    private val viewModel by lazy {
        // The observer is attached when the model is built, and a null value is shown as
        // SearchResult.EMPTY.
        SearchViewModel(this, searchRepository).also { model ->
            model.mMutableLiveData?.observe(this, Observer { showResult(it ?: SearchResult.EMPTY) })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.recyclerView).adapter = sectionAdapter
    }

    fun updateSearchQuery(query: String) {
        viewModel.updateQuery(query)
    }

    fun clearAllSections() {
        sectionAdapter.removeAllSections()
        sectionAdapter.notifyDataSetChanged()
        view?.findViewById<TextView>(R.id.tvFindTip)?.visibility = View.GONE
    }

    /**
     * Five matches give the first three plus the footer layout; three or fewer give the list as is
     * with a null footer.
     */
    private fun <T> firstThree(list: List<T>): Pair<List<T>, Int?> =
        if (list.size > 3) Pair(list.subList(0, 3), R.layout.item_recycler_section_footer) else Pair(list, null)

    private fun showResult(result: SearchResult) {
        // A result that arrives after the view is gone is dropped.
        val root = view ?: return
        sectionAdapter.removeAllSections()
        // An all-digit query such as 12345 also offers the mobile lookup, placed above the other
        // sections.
        if (result.query.isNotEmpty() && result.query.all { it.isDigit() }) {
            sectionAdapter.addSection(SearchMobileSection(result.query))
        }
        val friends = firstThree(result.friends.filterNotNull())
        if (friends.first.isNotEmpty()) {
            sectionAdapter.addSection(FriendSection(friends.second, friends.first, result.query, sectionAdapter,
                object : OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        val friendInfo: FriendInfo = friends.first[position]
                        // Opens the chat as unencrypted, whatever this flag held in the search
                        // result.
                        friendInfo.isEncrypted = false
                        ChatActivity.start(requireActivity(), friendInfo)
                    }
                }))
        }
        val groups = firstThree(result.groups.filterNotNull())
        if (groups.first.isNotEmpty()) {
            sectionAdapter.addSection(GroupSection(groups.second, groups.first, result.query, sectionAdapter,
                object : OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        val groupInfo: GroupInfo = groups.first[position]
                        GroupChatActivity.start(requireActivity(), groupInfo)
                    }
                }, isCrypto))
        }
        val conversations = firstThree(result.conversations.filterNotNull())
        if (conversations.first.isNotEmpty()) {
            // Record rows get no click listener.
            sectionAdapter.addSection(ConversationSection(conversations.second, conversations.first, result.query,
                sectionAdapter, null, isCrypto))
        }
        // The tip shows only when SearchResult reports itself empty.
        root.findViewById<TextView>(R.id.tvFindTip).visibility = if (result.isEmpty()) View.VISIBLE else View.GONE
        sectionAdapter.notifyDataSetChanged()
    }

    companion object {
        fun newInstance(isCrypto: Boolean): SearchFragment {
            val fragment = SearchFragment()
            fragment.isCrypto = isCrypto
            return fragment
        }
    }
}
