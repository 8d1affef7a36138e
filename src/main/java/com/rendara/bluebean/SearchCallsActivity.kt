/*
 * Hosts a call search screen: a SearchCallsFragment is added to the container, and text typed in
 * the toolbar SearchView is forwarded to it as a query. When the text is cleared, the fragment's
 * find tip is set to GONE and clearRvData is called instead of searching. Closing the SearchView
 * finishes the activity, and finish suppresses the exit transition. Unlike SearchActivity, no flag
 * is read from the intent.
 */
package com.rendara.bluebean

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.View
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.utils.SoftInputHelper
import fragment.SearchCallsFragment

class SearchCallsActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_view)
        title = ""
    }

    override fun initView() {
        super.initView()
        val searchFragment = SearchCallsFragment()
        supportFragmentManager.beginTransaction().add(R.id.container_search, searchFragment)
            .commit()
        // Stored for the query listener; it is null until initView has run, so the listener's
        // calls are null-guarded.
        this.searchCallsFragment = searchFragment
    }

    /**
     * Assigned only in onCreateOptionsMenu, so reading it before the menu is created throws.
     */
    private lateinit var searchView: androidx.appcompat.widget.SearchView

    var searchCallsFragment: SearchCallsFragment? = null

    override fun onCreateOptionsMenu(menu: android.view.Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_green, menu)
        // Associate searchable configuration with the SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = menu.findItem(R.id.menu_item_search).actionView as androidx.appcompat.widget.SearchView
        searchView.findViewById<View>(R.id.submit_area)?.background = null
        searchView.findViewById<View>(R.id.search_plate)?.background = null
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object :
            androidx.appcompat.widget.SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                SoftInputHelper.closeSoftKeyboard(searchView)
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Null or empty text is the reset case: the tip is hidden and the list cleared,
                // while any other text runs a search.
                if (newText != null && newText.isNotEmpty()) {
                    //执行搜索
                    searchCallsFragment?.updateSearchQuery(newText)
                } else {
                    //还原全部
                    searchCallsFragment?.isFindTipVisible(View.GONE)
                    searchCallsFragment?.clearRvData()
                }
                return false
            }
        })
        searchView.onActionViewExpanded()
        searchView.setOnCloseListener(object : androidx.appcompat.widget.SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Returning true below replaces SearchView's default close handling with leaving
                // the screen.
                finish()
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations makes the activity disappear without a transition.
        overridePendingTransition(0, 0)
    }

    companion object {
        fun start(context: Activity) {
            // Passes only the target class, so no flag is sent the way SearchActivity.start sends
            // is_crypto.
            context.startActivity(SearchCallsActivity::class.java)
        }

    }

}
