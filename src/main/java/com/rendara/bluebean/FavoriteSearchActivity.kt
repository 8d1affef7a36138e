/*
 * Shows a search screen over saved favorite records, filtered by a message type the caller passes
 * in. Each change to the search text runs a database filter on a background thread. The results
 * are posted to the list, and results for a query that has since been replaced are dropped. A tap
 * opens the record's chat detail. A long press offers forward or delete, and delete removes the
 * row only after the server call succeeds. The activity should be launched through start, because
 * onCreate requires the type extra, and both opening and closing skip window animations.
 */
package com.rendara.bluebean

import adapter.FavoriteAdapter
import android.app.Activity
import android.app.SearchManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.lzy.okgo.model.Progress
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.SoftInputHelper
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageType
import helper.ChatInterface
import helper.ForwardHelper
import helper.Router
import java.io.File
import views.DividerItemDecoration

class FavoriteSearchActivity : BaseToolbarActivity() {

    companion object {
        /**
         * Intent extra key for the message type; onCreate reads it with a non-null assertion, so a
         * launch without it crashes.
         */
        private const val FAVORITE_SEARCH_TYPE = "favorite_search_type"
        fun start(context: Activity, type: String) {
            context.startActivity(Intent(context, FavoriteSearchActivity::class.java)
                    .putExtra(FAVORITE_SEARCH_TYPE, type))
            context.overridePendingTransition(0, 0)
        }
    }

    private lateinit var searchView: SearchView
    private val favoriteAdapter: FavoriteAdapter by lazy { FavoriteAdapter(mutableListOf()) }
    private var messageType: String = MessageType.ALL.type
    /**
     * Last text received by onQueryTextChange. Posted results are applied only if their query
     * still equals this value, so slower results for "ab" arriving after "abc" was typed are
     * dropped.
     */
    private var latestQuery: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        title = ""
        messageType = intent.getStringExtra(FAVORITE_SEARCH_TYPE)!!
        favoriteAdapter.setOnItemClickListener { _, _, position ->
            val msg = favoriteAdapter.data[position] as FavoriteRecord
            Router.startChatDetail(this, msg)
        }
        favoriteAdapter.setOnItemLongClickListener { _, _, position ->
            val items = resources.getStringArray(R.array.favorite_arrays);
            DialogHelper.showItemsChooseDialog(this, items, DialogInterface.OnClickListener { di, which ->
                when (items[which]) {
                    getString(R.string.forward) -> {
                        ForwardHelper.start(this, favoriteAdapter.data[position] as FavoriteRecord, object : UpDownloadInterface.OnDownloadCallback {
                            override fun onSuccess(file: File) {
                               dismissPromptView()
                            }

                            override fun onFailure(message: String) {
                                dismissPromptView()
                                getString(R.string.download_failed).toast()
                            }

                            override fun onProgress(progress: Progress) {
                                // The loading prompt appears on the first progress callback and is
                                // hidden on success or failure.
                                if (!isPromptViewVisible) {
                                    showLoadingPromptView()
                                }
                            }
                        })
                    }
                    getString(R.string.delete) -> {
                        val item = favoriteAdapter.data[position] as FavoriteRecord
                        ChatInterface.deleteChatFavorite(item.favoriteId, object : BaseRequestCallback<Any>() {
                            override fun onSuccess(t: Any) {
                                // The item's index is looked up again because the list may have
                                // been replaced by a newer search while the request ran. When the
                                // item is gone, the index is -1 and only the local record is
                                // deleted.
                                val index = favoriteAdapter.data.indexOf(item)
                                if (index >= 0) favoriteAdapter.remove(index)
                                item.delete()
                            }
                        })
                    }
                }
                // The dialog closes right after a choice, before the forward or delete request
                // finishes.
                di.cancel()
            }).show()
            true
        }
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, 1).apply {
            setDrawable(ContextCompat.getDrawable(this@FavoriteSearchActivity, R.drawable.divider_vertical_transparent_14dp))
        })
        recyclerView.adapter = favoriteAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_green, menu)
        val searchManager = getSystemService(SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.menu_item_search)
        searchView = searchMenuItem.actionView as SearchView
        // The safe calls skip these internal SearchView parts if they are not found.
        searchView.findViewById<View>(R.id.submit_area)?.background = null
        searchView.findViewById<View>(R.id.search_plate)?.background = null
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                latestQuery = newText
                // An empty query clears the list without a database call. Because latestQuery is
                // now empty, any pending results for earlier non-empty text are discarded.
                if (newText.isEmpty()) {
                    favoriteAdapter.data.clear()
                    favoriteAdapter.notifyDataSetChanged()
                    return false
                }
                doAsync {
                    // A null result leaves the current list unchanged.
                    MessageDao.filterFavorite(messageType, newText)?.let {
                        // Posting to the view moves the adapter update back onto the main thread.
                        findViewById<RecyclerView>(R.id.recyclerView).post {
                            if (newText == latestQuery) favoriteAdapter.setNewData(it)
                        }
                    }
                }
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                SoftInputHelper.closeSoftKeyboard(searchView)
                // Returning true marks the submit as handled, so SearchView does not send its own
                // search intent.
                return true
            }
        })
        // Expands the field at once so the user can type without tapping the search icon.
        searchView.onActionViewExpanded()
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                // Closing the search field leaves the screen.
                onBackPressed()
                return true
            }
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onBackPressed() {
        finish()
        // Removes the exit animation, matching the zero animation used in start.
        this.overridePendingTransition(0,0)
    }
}
