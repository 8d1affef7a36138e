/*
 * Shows the user's saved favorites, filled first from the local database and then from the server.
 * initData shows the stored favorites, asks the server for its list, and shows the list that
 * MessageDao.replaceFavorites returns from both. Every list change goes through setData, which
 * posts the swap to the RecyclerView. A header row opens screens for one type of favorite. A long
 * press offers forward or delete through a chooser dialog. An OK result from any launched screen
 * reloads the list from the database only.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.lzy.okgo.model.Progress
import com.evnovik.im.R
import com.evnovik.im.adapter.FavoriteAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.ForwardHelper
import com.evnovik.im.views.DividerItemDecoration
import kotlinx.android.synthetic.main.activity_favorite.*
import kotlinx.android.synthetic.main.item_favorite_header.view.*
import java.io.File

class MyFavoriteActivity : BaseToolbarActivity() {

    /**
     * Created lazily with an empty list, so it exists before setData first fills it.
     */
    private val favoriteAdapter by lazy { FavoriteAdapter(mutableListOf(), this) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so an OK result from any screen started for a result
        // reloads from the database.
        if (Activity.RESULT_OK == resultCode) {
            initLocalData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        setTitle(getString(R.string.mine_favorites))
        favoriteAdapter.addHeaderView(initHeaderView())
        favoriteAdapter.setOnItemClickListener(ItemClickListener(favoriteAdapter, this))
        // Returning true marks the long press as handled after the chooser dialog is shown.
        favoriteAdapter.setOnItemLongClickListener { _, _, position ->
            val strings = resources.getStringArray(R.array.favorite_arrays)
            DialogHelper.showItemsChooseDialog(this@MyFavoriteActivity,
                    strings,
                    DialogInterface.OnClickListener { dialog, which ->
                        when {
                            // Choices are matched by comparing label text with string resources.
                            // An array entry that matches neither forward nor delete only closes
                            // the dialog.
                            strings[which] == getString(R.string.forward) -> {
                                ForwardHelper.start(
                                        this@MyFavoriteActivity,
                                        favoriteAdapter.data[position] as FavoriteRecord,
                                        object : UpDownloadInterface.OnDownloadCallback {
                                            // The loading view is shown only once progress
                                            // arrives, and it is dismissed on both success and
                                            // failure.
                                            override fun onSuccess(file: File?) {
                                                dismissPromptView()
                                            }

                                            override fun onFailure(msg: String?) {
                                                dismissPromptView()
                                                toast(getString(R.string.download_failed))
                                            }

                                            override fun onProgress(progressInfo: Progress?) {
                                                // The first progress callback shows the loading
                                                // view, and later ones leave it as is until
                                                // onSuccess or onFailure dismisses it.
                                                if (!isPromptViewVisible()) {
                                                    showLoadingPromptView()
                                                }
                                            }

                                        })
                            }
                            strings[which] == getString(R.string.delete) -> {
                                // The record is kept so the success callback can look up its
                                // current index again. setData may replace the list while the
                                // request runs, so the old position could point at another row.
                                val item = (favoriteAdapter.data[position] as FavoriteRecord)
                                ChatInterface.deleteChatFavorite(
                                        (favoriteAdapter.data[position] as FavoriteRecord).favoriteId,
                                        object : BaseRequestCallback<Any>() {
                                            override fun onSuccess(t: Any) {
                                                item.delete()
                                                val index = favoriteAdapter.data.indexOf(item)
                                                // If indexOf returns -1, the record is no longer
                                                // shown, so only its database row is deleted.
                                                if (index >= 0) favoriteAdapter.remove(index)
                                            }
                                        })
                            }
                        }
                        // The dialog closes straight away, before the forward or delete request
                        // finishes.
                        dialog.cancel()
                    }).show()
            return@setOnItemLongClickListener true
        }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(this, 1).apply {
            setDrawable(ContextCompat.getDrawable(this@MyFavoriteActivity, R.drawable.divider_vertical_transparent_14dp))
        })
        recyclerView.adapter = favoriteAdapter
        initSearchView()
        initData()
    }

    private fun initData() {
        // The loading view stays up until the server answers, because both callbacks dismiss it.
        showLoadingPromptView()
        doAsync {
            val favorites = MessageDao.getFavorites()
            // Stored favorites are shown first, so the list fills before the network responds.
            setData(favorites)
            ChatInterface.getChatFavorite(object : BaseRequestCallback<List<FavoriteRecord>>() {
                override fun onSuccess(t: List<FavoriteRecord>) {
                    dismissPromptView()
                    // With nothing stored locally, the server list is shown at once instead of
                    // waiting for the database merge.
                    if (favorites.isEmpty()) {
                        setData(t)
                    }
                    doAsync {
                        // The server list is cast to ArrayList for replaceFavorites, and the list
                        // it returns replaces what is shown.
                        setData(MessageDao.replaceFavorites(t as ArrayList<FavoriteRecord>, favorites))
                    }
                }

                override fun onFailure(code: Int?, msg: String?) {
                    super.onFailure(code, msg)
                    dismissPromptView()
                }
            })
        }

    }

    private fun initHeaderView(): View {
        // The content root is used for layout parameters only. The view is not attached here
        // because the adapter adds it as its header.
        val headerView = LayoutInflater.from(this).inflate(R.layout.item_favorite_header, findViewById(android.R.id.content), false)
        headerView.clImgVideo.setOnClickListener {
            // This is the only screen started for a result (request code 1), so returning from it
            // with OK reloads the list from the database.
            startActivityForResult(Intent(this, FavoriteAlbumActivity::class.java), 1)
        }
        headerView.clFile.setOnClickListener {
            // Section screens are started without a result, so changes made there do not refresh
            // this list.
            FavoriteSectionActivity.start(this, MessageType.FILE)
        }
        headerView.clText.setOnClickListener {
            FavoriteSectionActivity.start(this, MessageType.TEXT)
        }
        headerView.clLocation.setOnClickListener {
            FavoriteSectionActivity.start(this, MessageType.LOCATION)
        }
        headerView.clVoice.setOnClickListener {
            FavoriteSectionActivity.start(this, MessageType.AUDIO)
        }
        return headerView
    }

    private fun initLocalData() {
        doAsync {
            val favorites = MessageDao.getFavorites()
            setData(favorites)
        }
    }

    private fun initSearchView() {
        getSearchIcon()?.setOnClickListener {
            // Search opens across all message types.
            FavoriteSearchActivity.start(this@MyFavoriteActivity, MessageType.ALL.type)
        }
    }

    fun setData(list: List<FavoriteRecord>) {
        // Called from doAsync blocks and network callbacks, so posting runs replaceData on the
        // view's UI thread.
        recyclerView.post { favoriteAdapter.replaceData(list) }
    }

}
