/*
 * Shows the group's members in a searchable list that opens and closes with no transition
 * animation. initView loads and sorts the members on a background thread, then posts them to the
 * adapter on the UI thread. Each change to the search text runs the adapter's filter. Closing the
 * search view finishes the activity.
 */
package com.rendara.bluebean

import adapter.SheetMemberAdapter

import android.app.Activity
import android.app.SearchManager
import android.os.Bundle
import android.view.Menu
import android.view.View

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager

import base.BaseToolbarActivity

import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.utils.SoftInputHelper

import helper.DataHelper

import kotlinx.android.synthetic.main.activity_recyclerview_common.*

class GroupSheetMemberActivity : BaseToolbarActivity() {

    companion object {
        /**
         * Passing zero here and again in finish removes the animation in both directions.
         */
        fun start(context: Activity) {
            context.startActivity(GroupSheetMemberActivity::class.java)
            context.overridePendingTransition(0, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recyclerview_common)

        // The title is left blank because the expanded search field fills the toolbar.
        title = ""
    }

    override fun initView() {
        super.initView()

        doAsync {
            // A null member list posts nothing, so the list stays empty.
            DataHelper.getGroupMembers()?.also { members ->
                val result = DataHelper.sortByGroupMembers(members)
                // post moves the adapter update onto the main thread, where RecyclerView and its
                // adapter must be touched.
                recyclerView.post {
                    sheetMemberAdapter.also {
                        it.setData(result)
                        // The same sorted list is passed to both setData and setSuggestList.
                        it.setSuggestList(result)
                        it.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    // The first access, from the posted update or a query change, also attaches the adapter to
    // recyclerView. It must not happen before setContentView, because recyclerView comes from that
    // layout.
    val sheetMemberAdapter by lazy {
        SheetMemberAdapter(this).also {
            recyclerView.setHasFixedSize(true)
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = it
        }
    }

    // This is assigned only in onCreateOptionsMenu, so it must not be read before the menu is
    // created.
    private lateinit var searchView: SearchView

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_green, menu)
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.menu_item_search)
        searchView = searchMenuItem.actionView as SearchView
        // With ?. a missing inner view is skipped instead of throwing.
        searchView.findViewById<View>(R.id.submit_area)?.background = null
        searchView.findViewById<View>(R.id.search_plate)?.background = null
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                SoftInputHelper.closeSoftKeyboard(searchView)
                // Returning false leaves the submit to SearchView's default handling once the
                // keyboard is closed.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // The filter reruns on every keystroke and may receive a null query.
                sheetMemberAdapter.filter.filter(newText)
                return false
            }

        })
        // The search field opens expanded as soon as the menu is built.
        searchView.onActionViewExpanded()
        searchView.setOnCloseListener {
            // Closing the search view leaves the screen, and returning true consumes the close
            // event.
            finish()
            true
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }
}
