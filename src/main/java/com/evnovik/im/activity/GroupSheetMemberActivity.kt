/*
 * Shows the group's members in a list and filters them as the user types into a search action
 * view. In initView, members are fetched and sorted inside doAsync, then posted to the
 * RecyclerView to fill the lazily built adapter. The same step registers a listener that shows the
 * empty tip when a filter returns zero rows. The options menu wires each SearchView text change to
 * the adapter's filter, and closing the search finishes the activity.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.evnovik.im.R
import com.evnovik.im.adapter.SheetMemberAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.SoftInputHelper
import kotlinx.android.synthetic.main.activity_recyclerview_common.*

/**
 * 群组搜索页面
 */
class GroupSheetMemberActivity : BaseToolbarActivity() {

    companion object {
        /**
         * Opens the screen with transition animations turned off, matching finish.
         */
        fun start(context: Activity) {
            startActivity(context, GroupSheetMemberActivity::class.java)
            context.overridePendingTransition(0, 0)
        }
    }

    // The first access also attaches the layout manager and adapter to recyclerView, so it must
    // happen after setContentView has inflated the layout.
    val sheetMemberAdapter: SheetMemberAdapter by lazy {
        val adapter = SheetMemberAdapter(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        return@lazy adapter
    }
    private lateinit var searchView:SearchView

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun initView() {
        super.initView()

        doAsync {
            // When getGroupMembers returns null, nothing is loaded and no result listener is set,
            // so tvNoDataTip keeps its layout visibility.
            DataHelper.getGroupMembers()?.run {
                val list = DataHelper.sortByGroupMembers(this)

                // Posting to the view runs the adapter updates on the UI thread.
                recyclerView.post(object : Runnable{
                    override fun run() {
                        sheetMemberAdapter.apply {
                            setData(list)
                            suggestList = list
                            notifyDataSetChanged()
                            setOnSearchResult(object :SheetMemberAdapter.OnSearchResultListener{
                                override fun onSearchResult(count: Int) {
                                    // For example, a query that matches no member reports 0 and
                                    // shows tvNoDataTip, while a count of 1 or more hides it.
                                    tvNoDataTip.visibility = when(count){
                                        0 -> View.VISIBLE
                                        else -> View.GONE
                                    }
                                }
                            })
                        }
                    }
                })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recyclerview_common)
        setTitle("")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_green, menu)
        var manager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        var item = menu.findItem(R.id.menu_item_search)
        searchView = item.actionView as SearchView
        var submit = searchView.findViewById<View>(R.id.submit_area)
        // Safe calls leave the SearchView unchanged if either inner view is not found.
        submit?.background = null
        var plat = searchView.findViewById<View>(R.id.search_plate)
        plat?.background = null
        searchView.setSearchableInfo(manager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Every change, including clearing the text, reruns the filter, and returning
                // false keeps SearchView's default handling.
                sheetMemberAdapter.filter.filter(newText)
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Submitting only hides the keyboard, because results already follow each text
                // change.
                SoftInputHelper.closeSoftKeyboard(searchView)
                return false
            }
        })

        // The field opens at once, so typing can start without tapping the search icon.
        searchView.onActionViewExpanded()
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Closing the search leaves the screen, since searching is its only mode.
                finish()
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }
}
