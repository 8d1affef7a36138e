/*
 * Shows the favorites of one message type, read from the local database on a background thread and
 * posted into a FavoriteAdapter that every handler in the activity shares. Tapping an item is
 * handed to FavoriteItemClickListener. A long press opens a chooser: forward downloads through
 * ForwardHelper with a loading view, and delete removes the record on the server first, then
 * locally. After a deletion the activity sets RESULT_OK for its caller, which started it with
 * request code 0x01. The search icon opens FavoriteSearchActivity only when the list has at least
 * one item.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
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
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.ForwardHelper
import com.evnovik.im.views.DividerItemDecoration
import com.lzy.okgo.model.Progress
import java.io.File

/**
 * 某一分类下的收藏
 */
class FavoriteSectionActivity : BaseToolbarActivity() {
    /**
     * The adapter starts with an empty mutable list. initData fills it, and the click, long-click,
     * delete and search handlers all read the same instance.
     */
    private val favoriteAdapter by lazy {
        FavoriteAdapter(mutableListOf(), this@FavoriteSectionActivity)
    }

    companion object {
        private const val SECTION_TYPE = "section_type"
        /**
         * Only the MessageType's type string travels in the intent; onCreate and initData compare
         * and query by that string.
         */
        fun start(context: Activity, messageType: MessageType) {
            context.startActivityForResult(Intent(context, FavoriteSectionActivity::class.java)
                    .putExtra(SECTION_TYPE, messageType.type), 0x01)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        val type = intent.getStringExtra(SECTION_TYPE)
        // Any type other than these four leaves the toolbar title unset here.
        when {
            type == MessageType.FILE.type -> title = getString(R.string.file)
            type == MessageType.TEXT.type -> title = getString(R.string.chat_record)
            type == MessageType.LOCATION.type -> title = getString(R.string.places)
            type == MessageType.AUDIO.type -> title = getString(R.string.audio)
        }

        favoriteAdapter.setOnItemClickListener(FavoriteItemClickListener(favoriteAdapter, this@FavoriteSectionActivity))
        // The chosen entry is matched by its label text, so favorite_arrays must hold exactly the
        // forward and delete strings; any other entry only closes the dialog.
        favoriteAdapter.setOnItemLongClickListener { adapter, view, position ->
            val array = resources.getStringArray(R.array.favorite_arrays)
            DialogHelper.showItemsChooseDialog(this@FavoriteSectionActivity, array, DialogInterface.OnClickListener { dialog, which ->
                val msg = array[which]
                when (msg) {
                    getString(R.string.forward) -> {
                        // The position captured at long-press time indexes the adapter data, and
                        // each item is cast to FavoriteRecord.
                        ForwardHelper.start(this@FavoriteSectionActivity, favoriteAdapter.data[position] as FavoriteRecord, object : UpDownloadInterface.OnDownloadCallback {
                            override fun onSuccess(file: File) {
                                dismissPromptView()
                            }

                            // The loading view is shown once, on the first progress callback, and
                            // dismissed on success or failure.
                            override fun onProgress(progress: Progress) {
                                if (!isPromptViewVisible()) {
                                    showLoadingPromptView()
                                }
                            }

                            override fun onFailure(msg: String) {
                                dismissPromptView()
                                toast(getString(R.string.download_failed))
                            }
                        })
                    }
                    getString(R.string.delete) -> {
                       val favoriteRecord = favoriteAdapter.data[position] as FavoriteRecord
                       // The local row and list item are removed only after the server confirms
                       // the deletion. The item's position is looked up when the server confirms.
                       ChatInterface.deleteChatFavorite(favoriteRecord.favoriteId, object : BaseRequestCallback<Any>() {
                           override fun onSuccess(t: Any) {
                               favoriteRecord.delete()
                               val index = favoriteAdapter.data.indexOf(favoriteRecord)
                               if (index >= 0) {
                                   favoriteAdapter.remove(index)
                               }
                               setResult(Activity.RESULT_OK)
                           }
                       })
                    }
                }
                // The dialog closes right after the choice, while any forward or delete request is
                // still running.
                dialog.cancel()
            }).show()
            // Returning true reports the long press as handled.
            true
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // 1 = vertical orientation
        val dividerItemDecoration = DividerItemDecoration(this, 1)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_vertical_transparent_14dp))
        recyclerView.addItemDecoration(dividerItemDecoration)
        recyclerView.adapter = favoriteAdapter

        initData()
        initSearchView()
    }


    private fun initData() {
        // doAsync keeps the database query off the main thread. The View.post call applies the
        // result on the UI thread.
        doAsync {
            val type = intent.getStringExtra(SECTION_TYPE)
            val records = MessageDao.getFavoriteTypes(type)
            findViewById<RecyclerView>(R.id.recyclerView).post {
                favoriteAdapter.replaceData(records)
            }
        }
    }

    private fun initSearchView() {
        // If the toolbar has no search icon, no search handler is installed.
        val searchIcon = getSearchIcon()
        searchIcon?.let { item ->
            item.setOnClickListener {
                // With an empty list, the icon tap is ignored.
                if (favoriteAdapter.data.size == 0) {
                    return@setOnClickListener
                }
                // The search opens with MessageType.ALL, not with this section's type.
                FavoriteSearchActivity.start(this@FavoriteSectionActivity, MessageType.ALL.type)
            }
        }
    }

}
