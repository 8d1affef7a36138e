/*
 * Lets the user look up another user with a typed query and opens that user's profile from the
 * result. The search view is built in the options menu and expanded at once, and closing it
 * finishes the activity. Submitting a query restores the result list, hides the keyboard and calls
 * the friend search endpoint. If the found id matches the signed-in user's id, which is read in
 * initView, the list is hidden and a tips text is shown instead. Opening and finishing both
 * suppress transition animations.
 */
package com.rendara.bluebean

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import base.BaseToolbarActivity
import com.rendara.aillo.common.ext.startActivity
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.net.FriendInterface
import com.rendara.aillo.common.utils.AppSharePre
import com.rendara.aillo.common.utils.SoftInputHelper
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.AddFriendBean
import com.rendara.aillo.core.model.UserInfo

class SearchNewFriendActivity : BaseToolbarActivity() {
    private lateinit var searchView: SearchView
    /**
     * Read in initView and used only to recognize a search that finds oneself.
     */
    private var userInfo: UserInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_friend_view)
    }

    override fun initView() {
        super.initView()
        userInfo = AppSharePre.getPersonalInfo()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_green, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuitem = menu.findItem(R.id.menu_item_search)
        // searchView is a lateinit set here. The submit listener uses it to close the keyboard, so
        // it is assigned before any query can be submitted.
        searchView = searchMenuitem.actionView as SearchView
        searchView.queryHint = getString(R.string.search_phone_to_add_friend)
        // The safe calls skip clearing the background when either internal view id is not found.
        searchView.findViewById<View?>(R.id.submit_area)?.background = null
        searchView.findViewById<View?>(R.id.search_plate)?.background = null
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                showRefresh()
                SoftInputHelper.closeSoftKeyboard(searchView)
                searchUser(query)
                // Returning false leaves SearchView to carry out its own submit handling after
                // this one.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }
        })
        searchView.onActionViewExpanded()
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                finish()
                return true
            }

        })
        return super.onCreateOptionsMenu(menu)
    }

    private fun searchUser(query: String) {
        FriendInterface.searchFriendV1214(query,
            object : BaseRequestCallback<AddFriendBean>() {
                override fun onSuccess(t: AddFriendBean) {
                    // With no stored personal info the right side is null, so this branch runs
                    // only if idFlag is also null.
                    if (t.idFlag == userInfo?.id) {
                        findViewById<ListView>(R.id.refreshSwipeMenuListView).visibility = View.GONE
                        findViewById<TextView>(R.id.tvTips).visibility = View.VISIBLE
                    } else {
                        // The query is stored on the result before the profile screen opens.
                        t.sourceValue = query
                        UserInfoActivity.start(this@SearchNewFriendActivity, t)
                    }
                }

                override fun onFailure(code: Int?, message: String?) {
                    super.onFailure(code, message)
                    message?.let {
                        toast(it)
                    }
                }
            })
    }

    /**
     * Undoes the self-match state left by an earlier search. It acts only when the list is
     * currently gone.
     */
    private fun showRefresh() {

        if (findViewById<ListView>(R.id.refreshSwipeMenuListView).visibility == View.GONE) {
            findViewById<ListView>(R.id.refreshSwipeMenuListView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTips).visibility = View.GONE
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    companion object {
        fun start(context: Activity) {
            // Takes an Activity because overridePendingTransition is an Activity method. The zero
            // pair turns off the opening animation.
            context.startActivity(SearchNewFriendActivity::class.java)
            context.overridePendingTransition(0, 0)
        }
    }
}
