/*
 * Shows the user's saved favorites in a list under a header of category shortcuts, loading cached
 * records from the local database first and then refreshing them from the server. Tapping an item
 * opens its detail screen; a long press offers forward or delete, and delete removes the record on
 * the server before it is removed locally and from the adapter. Every list update goes through
 * setData, which posts onto the RecyclerView, so background callbacks touch the adapter only on
 * the main thread. Returning with RESULT_OK from any screen launched for a result reloads only the
 * local cache.
 */
package com.rendara.bluebean

import adapter.FavoriteAdapter
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.lzy.okgo.model.Progress
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageType
import helper.ChatInterface
import helper.ForwardHelper
import helper.Router
import java.io.File
import views.DividerItemDecoration

class MyFavoriteActivity : BaseToolbarActivity() {

    /**
     * Starts with an empty list; setData later swaps in the whole list each time.
     */
    private val favoriteAdapter: FavoriteAdapter by lazy { FavoriteAdapter(ArrayList()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        title = getString(R.string.mine_favorites)
        with(favoriteAdapter) {
            addHeaderView(initHeaderView())
            setOnItemClickListener { _, _, position ->
                val favorite = favoriteAdapter.data[position]
                Router.startChatDetail(this@MyFavoriteActivity, favorite)
            }
            setOnItemLongClickListener { _, _, position ->
                val favoriteItems = resources.getStringArray(R.array.favorite_arrays)
                // The clicked label is compared with the localized forward and delete strings, so
                // entries in favorite_arrays must match them exactly; any other label only closes
                // the dialog.
                val itemsChooseDialog = DialogHelper.showItemsChooseDialog(this@MyFavoriteActivity, favoriteItems, DialogInterface.OnClickListener { dialog, which ->
                    when (favoriteItems[which]) {
                        getString(R.string.forward) -> {
                            val favorite = favoriteAdapter.data[position]
                            ForwardHelper.start(this@MyFavoriteActivity, favorite, object : UpDownloadInterface.OnDownloadCallback {
                                override fun onFailure(message: String) {
                                    dismissPromptView()
                                    val msg = getString(R.string.download_failed)
                                    toast(msg)
                                }
                                override fun onProgress(progress: Progress) {
                                    // onProgress may fire many times, so the loading view is shown
                                    // only when it is not already visible.
                                    if (!isPromptViewVisible()) {
                                        showLoadingPromptView()
                                    }
                                }
                                override fun onSuccess(file: File) {
                                    dismissPromptView()
                                }
                            })
                        }
                        getString(R.string.delete) -> {
                            val favorite = favoriteAdapter.data[position]
                            val favoriteId = favoriteAdapter.data[position].favoriteId
                            ChatInterface.deleteChatFavorite(favoriteId, object : BaseRequestCallback<Any>() {
                                // The local row and the list item are removed only after the
                                // server confirms; if the request does not succeed, the item
                                // stays.
                                override fun onSuccess(t: Any) {
                                    favorite.delete()
                                    favoriteAdapter.remove(position)
                                }
                            })
                        }
                    }
                    // Closes the dialog after every choice, matched or not.
                    dialog.cancel()
                })
                itemsChooseDialog.show()
                // Marks the long press as handled.
                return@setOnItemLongClickListener true
            }
        }
        with(findViewById<RecyclerView>(R.id.recyclerView)) {
            layoutManager = LinearLayoutManager(this@MyFavoriteActivity)
            val dividerItemDecoration = DividerItemDecoration(this@MyFavoriteActivity, 1)
            dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this@MyFavoriteActivity, R.drawable.divider_vertical_transparent_14dp))
            addItemDecoration(dividerItemDecoration)
            adapter = favoriteAdapter
        }
        initSearchView()
        initData()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, and the reload reads only the database, not the server.
        if (RESULT_OK == resultCode) {
            initLocalData()
        }
    }

    private fun initHeaderView(): View {
        val headerView = LayoutInflater.from(this).inflate(R.layout.item_favorite_header, findViewById(android.R.id.content), false)
        headerView.findViewById<ConstraintLayout>(R.id.clImgVideo).setOnClickListener {
            // This is the only shortcut started for a result, with request code 1; the section
            // screens are started without one.
            startActivityForResult(Intent(this, FavoriteAlbumActivity::class.java), 1)
        }
        headerView.findViewById<ConstraintLayout>(R.id.clFile).setOnClickListener {
            FavoriteSectionActivity.start(this, MessageType.FILE)
        }
        headerView.findViewById<ConstraintLayout>(R.id.clText).setOnClickListener {
            FavoriteSectionActivity.start(this, MessageType.TEXT)
        }
        headerView.findViewById<ConstraintLayout>(R.id.clLocation).setOnClickListener {
            FavoriteSectionActivity.start(this, MessageType.LOCATION)
        }
        headerView.findViewById<ConstraintLayout>(R.id.clVoice).setOnClickListener {
            FavoriteSectionActivity.start(this, MessageType.AUDIO)
        }
        return headerView
    }

    private fun initLocalData() {
        // The database read runs off the main thread, and setData posts the result back.
        doAsync {
            val result = MessageDao.getFavorites()
            setData(result)
        }
    }

    private fun initData() {
        // Stays visible until the server request succeeds or fails, even though cached data is
        // already shown.
        showLoadingPromptView()
        doAsync {
            val favorites = MessageDao.getFavorites()
            setData(favorites)
            ChatInterface.getChatFavorite(object : BaseRequestCallback<List<FavoriteRecord>>() {
                override fun onSuccess(t: List<FavoriteRecord>) {
                    dismissPromptView()
                    // With an empty cache, the server list is shown at once and again after the
                    // cache write, so setData runs twice with the same list.
                    if (favorites.isEmpty()) {
                        setData(t)
                    }
                    doAsync {
                        // The server list overwrites the cache, and the screen then shows it, so
                        // local and displayed data match the server.
                        MessageDao.replaceFavorites(t)
                        setData(t)
                    }
                }

                override fun onFailure(code: Int?, message: String?) {
                    super.onFailure(code, message)
                    // On failure the cached list shown earlier stays on screen.
                    dismissPromptView()
                }
            })
        }
    }

    /**
     * Can be called from any thread, because the swap is posted to the RecyclerView's queue.
     */
    fun setData(t: List<FavoriteRecord>) {
        findViewById<RecyclerView>(R.id.recyclerView).post { favoriteAdapter.replaceData(t) }
    }

    private fun initSearchView() {
        // searchIcon may be null, in which case no search click is set.
        searchIcon?.setOnClickListener {
            FavoriteSearchActivity.start(this, MessageType.ALL.type)
        }
    }
}
