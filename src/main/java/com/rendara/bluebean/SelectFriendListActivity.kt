/*
 * Lists contacts from DataHelper, optionally narrowed by a filter id passed in the launch intent,
 * and returns the tapped contact to the caller as an activity result. initIntent builds the launch
 * intent and getIntent reads the chosen FriendInfo back from the result intent. initView attaches
 * the lazily built adapter to the index layout before loading data, then wires the toolbar search
 * so each text change filters that adapter.
 */
package com.rendara.bluebean

import adapter.CryptoFriendListAdapter
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import base.BaseToolbarActivity
import com.rendara.aillo.common.utils.Theme
import com.rendara.aillo.common.widget.SearchToolbar
import com.rendara.aillo.common.widget.index.IndexableAdapter
import com.rendara.aillo.common.widget.index.IndexableLayout
import com.rendara.aillo.core.database.FriendInfo
import helper.DataHelper

/**
 * @description 选择联系人
 */
class SelectFriendListActivity : BaseToolbarActivity(){

  /**
   * Built on first access; a row click stores the entity under FRIEND_EXTRA with RESULT_OK and
   * closes the screen, so the caller gets one contact per launch.
   */
  private val adapter: CryptoFriendListAdapter by lazy {
    CryptoFriendListAdapter(false).apply {
      setOnItemContentClickListener(object : IndexableAdapter.OnItemContentClickListener<FriendInfo> {
        override fun onItemClick(v: View, originalPosition: Int, currentPosition: Int, entity: FriendInfo) {
          setResult(Activity.RESULT_OK, Intent().putExtra(FRIEND_EXTRA, entity))
          finish()
        }
      })
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_common_index_recycler)
    title = getString(R.string.contact)
  }


  private fun loadData() {
    // The filter id is null when the caller used initIntent without a filterId.
    val list: MutableList<FriendInfo> = DataHelper.getCryFriendList(intent.getStringExtra(FILTER_ID))
    // The same list feeds both the suggestion section and the main indexed data.
    adapter.setSuggestList(list)
    adapter.setDatas(list)
  }
  
  override fun initView() {
    super.initView()
    findViewById<IndexableLayout>(R.id.indexLayout).apply {
      layoutManager = LinearLayoutManager(context)
      setCompareMode(2)
      showAllLetter(false)
      setOverlayStyle_MaterialDesign(Theme.getThemeColor())
      setAdapter(this@SelectFriendListActivity.adapter)
    }
    // Runs after setAdapter so the loaded list lands in the adapter the layout already shows.
    loadData()
    initSearch()
  }

  private fun initSearch() {
    searchIconOpen()
    searchToolbar?.setListener(object : SearchToolbar.SearchListener{
      override fun onSearchTextChange(text: String) {
        adapter.filter.filter(text)
      }

      override fun onQueryTextSubmit(v: String) {

      }

      override fun onSearchClosed() {

      }
    })
  }

  companion object {

    private const val FRIEND_EXTRA = "friend"
    private const val FILTER_ID = "filter_id"

    fun initIntent(context: Context, filterId: String? = null) = Intent(context, SelectFriendListActivity::class.java).putExtra(FILTER_ID, filterId)

    /**
     * The non-null cast throws if the result intent lacks the friend extra, so call it only on a
     * RESULT_OK result.
     */
    fun getIntent(intent: Intent) = intent.getSerializableExtra(FRIEND_EXTRA) as FriendInfo

  }
}
