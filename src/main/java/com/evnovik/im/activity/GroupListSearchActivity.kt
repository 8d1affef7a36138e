/*
 * Hosts a GroupSearchFragment under a toolbar SearchView and passes typed text to it. initView
 * adds the fragment and keeps a reference in searchFragment. onCreateOptionsMenu then inflates the
 * search menu, expands the SearchView at once and wires its listeners. Non-empty text changes go
 * to updateSearchQuery, submit only hides the keyboard, and closing the search view finishes the
 * activity. Both start and finish turn off transition animations, so the screen appears and
 * disappears in place.
 */
package com.evnovik.im.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.SearchView
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.fragment.GroupSearchFragment

class GroupListSearchActivity : BaseToolbarActivity() {

    /**
     * Assigned only in onCreateOptionsMenu; reading it before the menu exists throws.
     */
    private lateinit var searchView: SearchView
    /**
     * Null until initView runs; the safe call in the query listener drops any text that arrives
     * before then.
     */
    var searchFragment: GroupSearchFragment? = null

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun initView() {
        super.initView()
        val fragment = GroupSearchFragment()
        supportFragmentManager.beginTransaction().add(com.rendara.bluebean.R.id.frame_layout, fragment).commit()
        searchFragment = fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_view)

    }

    @SuppressLint("RestrictedApi")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_green, menu)

        // Associate searchable configuration with the SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.menu_item_search)
        searchView = searchMenuItem.actionView as SearchView
        // Removes the default backgrounds of the internal submit and query areas; the null-safe
        // calls tolerate either view being absent.
        searchView.findViewById<View>(R.id.submit_area)?.background = null
        searchView.findViewById<View>(R.id.search_plate)?.background = null
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                SoftInputHelper.closeSoftKeyboard(searchView)
                // Returning false leaves the SearchView free to do its own default submit
                // handling.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Clearing the field is not forwarded, so the fragment keeps showing results for
                // the last non-empty query.
                if (newText != null && newText.isNotEmpty()) {
                    searchFragment?.updateSearchQuery(newText)
                }
                return false
            }
        })

        // Opens the field right away, so the user starts typing without tapping the search icon.
        searchView.onActionViewExpanded()
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                this@GroupListSearchActivity.finish()
                // Returning true consumes the close event, so finishing the activity takes the
                // place of the default collapse.
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    companion object {

        fun start(context: Activity) {
            startActivity(context, GroupListSearchActivity::class.java)
            context.overridePendingTransition(0, 0);
        }
    }

}
