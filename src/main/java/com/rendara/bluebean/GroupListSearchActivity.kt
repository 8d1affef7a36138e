/*
 * Hosts a GroupSearchFragment beneath a search field in the toolbar and feeds typed text to it.
 * initView adds the fragment and keeps it in searchFragment. onCreateOptionsMenu builds the
 * SearchView, expands it at once and forwards each non-empty text change to that fragment. Closing
 * the search view finishes the activity, and both start and finish pass zero animations so the
 * screen appears and leaves without a transition.
 */
package com.rendara.bluebean

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.SearchView
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.utils.SoftInputHelper
import fragment.GroupSearchFragment

class GroupListSearchActivity : BaseToolbarActivity() {

    companion object {
        fun start(context: Activity) {
            context.startActivity(GroupListSearchActivity::class.java)
            context.overridePendingTransition(0, 0)
        }
    }

    /**
     * Assigned only in onCreateOptionsMenu, so reading it before the menu is created throws.
     */
    private lateinit var searchView: SearchView

    /**
     * Null until initView runs; the query listener uses a safe call, so text typed before then is
     * dropped.
     */
    var searchFragment: GroupSearchFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_view)
    }

    override fun initView() {
        super.initView()
        val fragment1 = GroupSearchFragment()
        supportFragmentManager.beginTransaction().add(R.id.container, fragment1).commit()
        searchFragment = fragment1
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_green, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.menu_item_search)
        searchView = searchMenuItem.actionView as SearchView
        // The safe calls skip either view if the SearchView layout lacks it; otherwise their
        // backgrounds are removed.
        searchView.findViewById<View>(R.id.submit_area)?.background = null
        searchView.findViewById<View>(R.id.search_plate)?.background = null
        val searchableInfo = searchManager.getSearchableInfo(componentName)
        searchView.setSearchableInfo(searchableInfo)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                SoftInputHelper.closeSoftKeyboard(searchView)
                // Returning false leaves the SearchView's default submit action in place; this
                // handler only closes the keyboard.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Clearing the field never reaches the fragment, so it keeps the results for the
                // last non-empty text.
                if (newText != null && newText.isNotEmpty()) {
                    searchFragment?.updateSearchQuery(newText)
                }
                return false
            }
        })
        searchView.onActionViewExpanded()// 图标展开
        searchView.setOnCloseListener(SearchView.OnCloseListener {
            // Returning true consumes the close event, so the activity ends instead of the field
            // just collapsing.
            finish()
            true
        })
        return super.onCreateOptionsMenu(menu)
    }


    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }
}
