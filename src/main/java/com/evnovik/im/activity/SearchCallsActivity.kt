/*
 * Hosts a full-screen call search. A SearchView in the options menu sends each non-empty query to
 * the SearchCallsFragment added in initView. When the text becomes empty, it hides the fragment's
 * tip and clears its results. The field opens expanded as soon as the menu is built, and closing
 * it finishes the whole activity.
 */
package com.evnovik.im.activity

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
import com.evnovik.im.fragment.SearchCallsFragment

class SearchCallsActivity : BaseToolbarActivity() {
    private lateinit var searchView: SearchView
    var searchCallsFragment:SearchCallsFragment? = null
    companion object {
        fun start(context: Activity) {
            context.startActivity(SearchCallsActivity::class.java)
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations turns off the exit transition, so the screen disappears at
        // once when the search is closed.
        overridePendingTransition(0, 0)
    }

    override fun initView() {
        super.initView()
        val fragment = SearchCallsFragment()
        supportFragmentManager.beginTransaction().add(com.rendara.bluebean.R.id.frame_layout,fragment).commit()
        // The query listener reaches the fragment through this field, and its safe calls do
        // nothing while the field is still null.
        searchCallsFragment = fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_view)
        setTitle("")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_green, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val menuItem = menu.findItem(R.id.menu_item_search)
        searchView = menuItem.actionView as SearchView
        // Clears the backgrounds of the query plate and the submit area. The safe call skips
        // either view if its id is not found.
        searchView.findViewById<View>(R.id.submit_area)?.background = null
        searchView.findViewById<View>(R.id.search_plate)?.background = null
        // Assumes current activity is the searchable activity
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                SoftInputHelper.closeSoftKeyboard(searchView)
                // Returning false keeps SearchView's default submit handling, which uses the
                // searchable info set above, after the keyboard is hidden.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Every text change re-runs the search. For example, typing "a" and then "ab"
                // calls updateSearchQuery twice, while deleting back to "" takes the else branch.
                if (null != newText && newText.isNotEmpty()) {
                    searchCallsFragment?.updateSearchQuery(newText)
                }else {
                    searchCallsFragment?.isFindTipVisible(View.GONE)
                    searchCallsFragment?.clearRvData()
                }
                return false
            }
        })

        // Expands and focuses the field straight away, so the user can type without first tapping
        // the menu icon.
        searchView.onActionViewExpanded()
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Returning true consumes the close event, so the whole activity finishes instead
                // of the view just collapsing.
                finish()
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }
}
