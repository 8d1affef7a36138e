/*
 * Searches friends by a query and lists the call logs they sent or received, newest first, letting
 * the user call or open a friend. updateSearchQuery does both lookups in the background, then on
 * the UI thread either fills the shared CallsAdapter or clears it and shows the find tip. initRv,
 * run from onViewCreated, wires row taps to CallItemClickListener and detail-icon taps to
 * FriendInfoActivity.
 */
package com.evnovik.im.fragment

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.R
import com.evnovik.im.activity.FriendInfoActivity
import com.evnovik.im.adapter.CallsAdapter
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.formatOldDate
import com.evnovik.im.core.database.CallLog
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.dao.FriendInfoDao
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindMultiCallback

class SearchCallsFragment : Fragment() {


    /**
     * Created on first use and also read by CallItemClickListener, which casts its rows to CallLog
     * by position.
     */
    internal val searchCallsAdapter: CallsAdapter by lazy { CallsAdapter() }


    private fun initRv() {
        // Built from the host activity, so initRv only works while the fragment is attached.
        val permissionRequester = RxPermissions(activity!!)
        searchCallsAdapter
            .setOnItemChildClickListener { adapter, view, position ->
                when (view!!.id) {
                    R.id.iv_detail -> {
                        // Loads the friend whose id the adapter derives from the tapped row,
                        // without blocking the UI thread.
                        DataSupport
                            .where(
                                "friend_id = ?",
                                searchCallsAdapter.getFriendId(searchCallsAdapter.getItem(position))
                            )
                            .findAsync(FriendInfo::class.java).listen(object : FindMultiCallback {
                                override fun <T> onFinish(t: MutableList<T>?) {
                                    val list = t as ArrayList<FriendInfo>
                                    // An empty result opens nothing; otherwise only the first
                                    // match is used, passed together with just the tapped call
                                    // log.
                                    if (list.size > 0) {
                                        val data = listOf(searchCallsAdapter.data[position])
                                        list[0].encrypted = false
                                        FriendInfoActivity.start(
                                            context as Activity,
                                            list[0],
                                            1,
                                            data
                                        )
                                    }
                                }
                            })
                    }
                }
            }


        searchCallsAdapter.setOnItemClickListener(
            CallItemClickListener(
                this@SearchCallsFragment,
                permissionRequester
            )
        )
    }

    fun clearRvData() {
        searchCallsAdapter.data.clear()
        searchCallsAdapter.notifyDataSetChanged()
    }

    fun isFindTipVisible(visibility: Int) {
        requireView().findViewById<TextView>(R.id.tvFindTip).visibility = visibility
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(
            view,
            savedInstanceState
        )
        // The root view consumes all touches so they are not passed on to its parent.
        requireView()
            .findViewById<ConstraintLayout>(R.id.rootView)
            .setOnTouchListener(ConsumeTouchListener)
        initRv()
    }

    fun updateSearchQuery(query: String) {
        // Both lookups run inside doAsync, and the UI changes are posted back through
        // runOnUiThread.
        doAsync {
            //DESC降序，ASC升序，默认为升序。
            var sqlWhere = ""
            val findContactInfoFromSearch = FriendInfoDao.getFriendInfoFromSearch(query)
            if (findContactInfoFromSearch != null && findContactInfoFromSearch.isNotEmpty()) {
                // Example: friends with ids 7 and 9 give "(sender = 7 or receiver = 7 or sender =
                // 9 or receiver = 9", left open for the closing parenthesis added below.
                findContactInfoFromSearch.asSequence().forEach { fi ->
                    sqlWhere = if (sqlWhere == "") {
                        "(sender = ${fi.friend_id} or receiver = ${fi.friend_id}"
                    } else {
                        "$sqlWhere or sender = ${fi.friend_id} or receiver = ${fi.friend_id}"
                    }
                }
            }
            // Without matching friends there is no condition to query with
            val findCallLogInfo = if (sqlWhere == "") {
                emptyList<CallLog>()
            } else {
                // Closes the parenthesised friend condition, keeps only timestamps at or after the
                // formatOldDate(30) value, and sorts newest first.
                DataSupport
                    .where(
                        "$sqlWhere) and timestamp >= ?",
                        formatOldDate(30).toString()
                    )
                    .order("timestamp DESC")
                    .find(CallLog::class.java)
            }
            // Skipped entirely if the fragment is no longer attached to an activity when the query
            // finishes.
            activity?.runOnUiThread {
                if (findCallLogInfo == null || findCallLogInfo.isEmpty()) {
                    isFindTipVisible(View.VISIBLE)
                    clearRvData()
                } else {
                    // The adapter is attached to the RecyclerView only here, so it is set again on
                    // every non-empty result.
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                        searchCallsAdapter
                    searchCallsAdapter.setNewData(findCallLogInfo)
                    isFindTipVisible(View.GONE)
                }
            }
        }
    }

    companion object {
        fun newInstance(): SearchCallsFragment {
            return SearchCallsFragment()
        }
    }
}
