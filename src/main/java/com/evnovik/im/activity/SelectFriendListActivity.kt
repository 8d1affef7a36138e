/*
 * Shows an indexed, searchable list of friends and returns the tapped friend to the caller as an
 * activity result. A caller builds the launch intent with initIntent, optionally passing an id
 * that DataHelper uses to pick which friends to list, and reads the chosen FriendInfo back from
 * the result intent with getIntent. initView connects the index layout to a lazily built adapter,
 * loads the list into it, then sends search text to the adapter's filter. The same list is used
 * for both the suggested entries and the main data.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.evnovik.im.R
import com.evnovik.im.adapter.CryptoFriendListAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.widget.SearchToolbar
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.common.widget.index.IndexableLayout
import com.evnovik.im.core.database.FriendInfo

class SelectFriendListActivity : BaseToolbarActivity() {
    companion object {
        private const val FRIEND_EXTRA = "friend"
        private const val FILTER_ID = "filter_id"
        /**
         * Use this only on the result intent from the item click. A missing extra or a value that
         * is not a FriendInfo makes the cast throw.
         */
        fun getIntent(intent: Intent): FriendInfo {
            return intent.getSerializableExtra(FRIEND_EXTRA) as FriendInfo
        }

        /**
         * A null filterId is still stored as an extra, and loadData then reads it back as null.
         */
        fun initIntent(context: Context, filterId: String? = null): Intent {
            return Intent(context, SelectFriendListActivity::class.java).putExtra(FILTER_ID, filterId)
        }

    }

    /**
     * Built on first access in initView. A tap ends the screen with RESULT_OK and puts the tapped
     * entity under the key that getIntent reads.
     */
    private val adapter by lazy {
        CryptoFriendListAdapter(false).apply {
            setOnItemContentClickListener(object :
                IndexableAdapter.OnItemContentClickListener<FriendInfo> {
                override fun onItemClick(
                    v: View?,
                    originalPosition: Int,
                    currentPosition: Int,
                    entity: FriendInfo
                ) {
                    setResult(Activity.RESULT_OK, Intent().putExtra(FRIEND_EXTRA, entity))
                    finish()
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_index_recycler)
        setTitle(getString(R.string.contact))
    }

    override fun initView() {
        super.initView()
        val indexLayout = findViewById<IndexableLayout>(R.id.indexLayout)
        indexLayout.setLayoutManager(LinearLayoutManager(indexLayout.context))
        indexLayout.setCompareMode(IndexableLayout.MODE_NONE)
        indexLayout.showAllLetter(false)
        indexLayout.setOverlayStyle_MaterialDesign(Theme.themeColor)//Material Design 风格
        indexLayout.setAdapter(adapter)
        // The adapter is attached before it receives data, and the search listener is registered
        // last, after the list is loaded.
        loadData()
        initSearch()
    }

    private fun initSearch() {
        searchIconOpen()
        searchToolbar?.setListener(object : SearchToolbar.SearchListener {
            override fun onSearchClosed() {

            }

            // Each change re-runs the adapter's filter on the whole current search text, not just
            // the newly typed characters.
            override fun onSearchTextChange(text: String) {
                //搜索过滤
                adapter.filter.filter(text)
            }

            override fun onQueryTextSubmit(query: String) {

            }

        })
    }

    private fun loadData() {
        // Passes the optional id from the launch intent, or null when the caller gave none.
        val list = DataHelper.getCryFriendList(intent.getStringExtra(FILTER_ID))

        //设置热门项
        adapter.suggestList = list
        //设置数据源
        adapter.setDatas(list)
    }
}
