/*
 * Lets the user search saved favorites of one message type, opened without animation through start
 * with that type as an extra. Each query change runs MessageDao.filterFavorite inside doAsync and
 * posts the result back only if the search text still matches, so results from earlier keystrokes
 * are dropped. Taps open the chat detail through FavoriteItemClickListener. Long presses offer
 * forward, which shows a loading view while downloading, or delete, which removes the row once the
 * server call succeeds and then deletes the local record.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.adapter.FavoriteAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.SoftInputHelper
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.ForwardHelper
import com.evnovik.im.views.DividerItemDecoration
import com.lzy.okgo.model.Progress
import java.io.File

class FavoriteSearchActivity : BaseToolbarActivity() {


    /**
     * Assigned only in onCreateOptionsMenu, and the query callbacks that read it exist only after
     * that assignment.
     */
    private lateinit var searchView: SearchView

    /**
     * Passed to filterFavorite with every query, so results stay limited to the type given at
     * launch.
     */
    private var messageType: String = MessageType.ALL.type

    /**
     * Starts empty and is refilled by setNewData for each non-empty query.
     */
    private val favoriteAdapter: FavoriteAdapter by lazy {
        FavoriteAdapter(arrayListOf(), this@FavoriteSearchActivity)
    }

    companion object {

        private const val FAVORITE_SEARCH_TYPE = "favorite_search_type"

        fun start(context: Activity, type: String) {
            context.startActivity(
                Intent(context, FavoriteSearchActivity::class.java).putExtra(
                    FAVORITE_SEARCH_TYPE, type
                )
            )
            // Called after startActivity so the opening animation is suppressed, matching
            // onBackPressed.
            context.overridePendingTransition(0, 0)
        }

    }

    /**
     * Also reached from the search view's close listener, so closing the search ends the screen
     * with no exit animation.
     */
    override fun onBackPressed() {
        finish()
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        title = ""
        // getStringExtra gives null when the extra is absent, and then the search covers all
        // types.
        messageType = intent.getStringExtra(FAVORITE_SEARCH_TYPE) ?: MessageType.ALL.type

        favoriteAdapter.onItemClickListener = FavoriteItemClickListener(favoriteAdapter, this)

        // i is the row at press time, but the dialog callback reads data[i] only later, when an
        // entry is picked.
        favoriteAdapter.setOnItemLongClickListener { _, _, i ->
            val arrays = resources.getStringArray(R.array.favorite_arrays)

            DialogHelper.showItemsChooseDialog(this@FavoriteSearchActivity, arrays,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        val content = arrays[which]
                        // The picked label is compared with localized strings. Any other entry
                        // only cancels the dialog.
                        if (content == getString(R.string.forward)) {
                            val item = favoriteAdapter.data[i] as FavoriteRecord
                            ForwardHelper.start(
                                this@FavoriteSearchActivity, item,
                                object : UpDownloadInterface.OnDownloadCallback {
                                    override fun onFailure(error: String?) {
                                        dismissPromptView()
                                        toast(getString(R.string.download_failed))
                                    }

                                    override fun onSuccess(file: File?) {
                                        dismissPromptView()
                                    }

                                    override fun onProgress(progress: Progress?) {
                                        // Progress may fire many times. The visibility check shows
                                        // the loading view only once, and onSuccess or onFailure dismisses it.
                                        if (!isPromptViewVisible) showLoadingPromptView()
                                    }
                                })
                        } else if (content == getString(R.string.delete)) {
                            val item = favoriteAdapter.data[i] as FavoriteRecord
                            ChatInterface.deleteChatFavorite(item.favoriteId, object :
                                BaseRequestCallback<Any>() {
                                override fun onSuccess(t: Any) {
                                    // The position is looked up again at success time because the
                                    // list may have changed since the long press, for example
                                    // after a new query. When the item is gone, indexOf gives -1
                                    // and no row is removed, but the local record is still
                                    // deleted.
                                    val pos = favoriteAdapter.data.indexOf(item)
                                    if (pos >= 0) favoriteAdapter.remove(pos)
                                    item.delete()
                                }
                            })
                        }
                        dialog?.cancel()
                    }
                }).show()
            // Returning true consumes the long press, so the item click does not also fire.
            return@setOnItemLongClickListener true
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val itemDecoration =
            DividerItemDecoration(this, 1)
        itemDecoration.setDrawable(
            ContextCompat.getDrawable(
                this,
                R.drawable.divider_vertical_transparent_14dp
            )
        )
        recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = favoriteAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_green, menu)
        val searchManager =
            getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchItem: MenuItem = menu.findItem(R.id.menu_item_search)
        searchView = searchItem.actionView as SearchView
        // Safe calls skip these views if the ids are not found, and otherwise clear their default
        // backgrounds.
        searchView.findViewById<View>(R.id.submit_area)?.background = null
        searchView.findViewById<View>(R.id.search_plate)?.background = null
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // An empty query clears the list directly instead of searching for everything.
                if (newText.isEmpty()) {
                    favoriteAdapter.data.clear()
                    favoriteAdapter.notifyDataSetChanged()
                } else {
                    doAsync {
                        // The database query runs inside doAsync, and the result goes through post
                        // on the RecyclerView so the adapter is updated on the UI thread.
                        val list = MessageDao.filterFavorite(messageType, newText)
                        // A null result leaves the previous results on screen.
                        list?.let {
                            findViewById<RecyclerView>(R.id.recyclerView).post {
                                // If "ab" is typed and then "abc", a late result for "ab" finds
                                // the query is "abc" and is discarded.
                                if (searchView.query.toString() == newText) {
                                    favoriteAdapter.setNewData(it)
                                }
                            }

                        }
                    }
                }
                // Returning false leaves SearchView's default handling of text changes in place.
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                SoftInputHelper.closeSoftKeyboard(searchView)
                // Returning true marks the submit as handled, so SearchView does not perform its
                // default search action.
                return true
            }
        })
        // Expands the search field right away, so typing can start as soon as the screen opens.
        searchView.onActionViewExpanded()
        // Returning true consumes the close, so the activity finishes instead of the view
        // collapsing on its own.
        searchView.setOnCloseListener {
            onBackPressed()
            true
        }
        return super.onCreateOptionsMenu(menu)
    }
}
