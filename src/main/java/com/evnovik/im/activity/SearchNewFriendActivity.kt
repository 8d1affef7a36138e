/*
 * Lets the user look up another user by phone number in order to add them as a friend. The search
 * field lives in the options menu. Submitting a query shows the result list, hides the keyboard
 * and calls the friend search endpoint. A hit on another user opens that user's profile, with the
 * query recorded as its source. A hit on the signed-in user shows a tip instead. Closing the
 * search field finishes the activity, and both entry and exit run with no transition animation.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.evnovik.im.R
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.startActivity
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.net.FriendInterface
import com.evnovik.im.common.utils.AppSharePre
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.AddFriendBean
import com.evnovik.im.core.model.UserInfo

class SearchNewFriendActivity : BaseToolbarActivity() {

    companion object {

        /**
         * Passing 0, 0 right after starting turns off the opening animation. The finish override
         * does the same for the exit.
         */
        fun start(context: Activity) {
            context.startActivity<SearchNewFriendActivity>()
            context.overridePendingTransition(0, 0)
        }
    }

    /**
     * The signed-in user's profile, loaded in initView. Each search result's idFlag is compared
     * against its id to spot a search for oneself.
     */
    private var userInfo: UserInfo? = null
    private lateinit var searchView: SearchView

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
        val menuItem = menu.findItem(R.id.menu_item_search)
        searchView = menuItem.actionView as SearchView
        searchView.queryHint = getString(R.string.search_phone_to_add_friend)
        // Removes the backgrounds of the search view's internal submit and plate areas. The safe
        // calls skip either part if its id is not found.
        searchView.findViewById<View>(R.id.submit_area)?.background = null
        searchView.findViewById<View>(R.id.search_plate)?.background = null
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                showRefresh()
                SoftInputHelper.closeSoftKeyboard(searchView)
                searchUser(query)
                // Returning false leaves the default submit action to the search view as well.
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })
        // Expands the search field at once, so it is open for typing as soon as the screen
        // appears.
        searchView.onActionViewExpanded()
        searchView.setOnCloseListener(object: SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                finish()
                // Returning true claims the close event, and the whole activity finishes instead
                // of only the search field collapsing.
                return true
            }

        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Switches views only when the list is hidden. This restores the list after a previous
     * self-match hid it and does nothing on repeated submits.
     */
    private fun showRefresh() {
        if (findViewById<ListView>(R.id.refreshSwipeMenuListView).visibility == View.GONE) {
            findViewById<ListView>(R.id.refreshSwipeMenuListView).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvTips).visibility = View.GONE
        }
    }

    private fun searchUser(query: String) {
        FriendInterface.searchFriendV1214(
            query,
            object : BaseRequestCallback<AddFriendBean>() {
                override fun onSuccess(t: AddFriendBean) {
                    // A result whose id matches the signed-in user hides the list and shows the
                    // tip instead of opening a profile.
                    if (t.idFlag == userInfo?.id) {
                        findViewById<ListView>(R.id.refreshSwipeMenuListView).visibility = View.GONE
                        findViewById<TextView>(R.id.tvTips).visibility = View.VISIBLE
                    } else {
                        t.sourceValue = query
                        UserInfoActivity.start(this@SearchNewFriendActivity, t)
                    }
                }

                override fun onFailure(integer: Int?, s: String?) {
                    super.onFailure(integer, s)
                    // A toast appears only when the failure carries a message.
                    s?.let { toast(it) }
                }
            }
        )
    }
}
