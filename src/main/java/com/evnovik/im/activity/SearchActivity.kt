/*
 * Hosts a search screen in which a toolbar SearchView sends each query change to a SearchFragment,
 * and closing the view ends the activity. start passes an is_crypto flag, which initView reads and
 * hands to the fragment. The query listener reaches the fragment through the searchFragment
 * reference, which stays null until initView has run.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.fragment.SearchFragment

class SearchActivity : BaseToolbarActivity() {
    private lateinit var searchView: SearchView

    /**
     * Nullable, so query callbacks that arrive before initView are skipped by the safe calls.
     */
    var searchFragment: SearchFragment? = null

    override fun finish() {
        super.finish()
        // Passing zero for both animation resources removes the exit transition.
        overridePendingTransition(0, 0)
    }

    override fun initView() {
        super.initView()
        val fragment = SearchFragment.newInstance(intent.getBooleanExtra("is_crypto", false))
        supportFragmentManager.beginTransaction().add(com.rendara.bluebean.R.id.frame_layout, fragment).commit()
        searchFragment = fragment
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_view)
        title = ""
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_green, menu)
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // Get the SearchView and set the searchable configuration
        val searchMenuItem: MenuItem = menu.findItem(R.id.menu_item_search)
        searchView = searchMenuItem.actionView as SearchView
        // Clears the background drawables of the internal submit area and search plate; the safe
        // calls skip either view if it is missing from the layout.
        searchView.findViewById<View>(androidx.appcompat.R.id.submit_area)?.background = null
        searchView.findViewById<View>(androidx.appcompat.R.id.search_plate)?.background = null
        with(searchView) {
            // Assumes current activity is the searchable activity
            setSearchableInfo(searchManager.getSearchableInfo(componentName))
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    // Non-empty text refreshes the results; null or empty text, such as after
                    // deleting the last character, clears all sections.
                    if (newText != null && newText.isNotEmpty()) {
                        searchFragment?.updateSearchQuery(newText)
                    } else {
                        searchFragment?.clearAllSections()
                    }
                    // Returning false leaves SearchView's default handling in place.
                    return false
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    // Submitting only hides the keyboard, because results already follow each text
                    // change.
                    SoftInputHelper.closeSoftKeyboard(searchView)
                    return false
                }
            })
            // Expands the SearchView as soon as the menu is created, so the user can type without
            // tapping the icon.
            onActionViewExpanded()
            setOnCloseListener(object : SearchView.OnCloseListener {
                override fun onClose(): Boolean {
                    // Closing the search ends the screen; returning true marks the close as
                    // handled.
                    finish()
                    return true
                }
            })
        }
        return super.onCreateOptionsMenu(menu)
    }

    companion object {
        /**
         * isCryptoPage defaults to false, and initView reads it back with the same default.
         */
        fun start(context: Activity, isCryptoPage: Boolean = false) {
            val bundle = Bundle()
            bundle.putBoolean("is_crypto", isCryptoPage)
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtras(bundle)
            context.startActivity(intent)
        }
    }
}
