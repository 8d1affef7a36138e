/*
 * Lists the user's favorite records of one message type and lets the user open, forward or delete
 * them. The caller passes the type as an intent extra, which picks the toolbar title and is the
 * filter for a background database query that fills the adapter. Tapping a row opens its chat
 * detail. A long press shows a choose dialog whose chosen label decides between forwarding and
 * deleting. Deleting waits for the server call, then removes the record locally and marks the
 * result OK so the calling screen can react.
 */
package com.rendara.bluebean

import adapter.FavoriteAdapter
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lzy.okgo.model.Progress
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageType
import helper.ChatInterface
import helper.ForwardHelper
import helper.Router
import java.io.File
import views.DividerItemDecoration

/**
 * 收藏小节
 */
class FavoriteSectionActivity : BaseToolbarActivity() {
    companion object {
        private const val SECTION_TYPE: String = "section_type"

        /**
         * Opens the screen for a result with request code 1, so the caller learns through
         * RESULT_OK when a favorite was deleted.
         */
        fun start(context: Activity, messageType: MessageType) {
            context.startActivityForResult(Intent(context, FavoriteSectionActivity::class.java).putExtra(SECTION_TYPE, messageType.type), 1)
        }
    }

    /**
     * Lazy so the same adapter instance is shared by the click listeners, the RecyclerView and the
     * async load.
     */
    internal val favoriteAdapter: FavoriteAdapter by lazy { FavoriteAdapter(mutableListOf()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_favorite)

        val favoriteType = intent.getStringExtra(SECTION_TYPE)
        // Types without a case here keep the title inherited from the base activity.
        when (favoriteType) {
            MessageType.FILE.type -> title = getString(R.string.file)
            MessageType.TEXT.type -> title = getString(R.string.chat_record)
            MessageType.LOCATION.type -> title = getString(R.string.places)
            MessageType.AUDIO.type -> title = getString(R.string.audio)
            else -> {
            }
        }

        val adapter = favoriteAdapter
        adapter.setOnItemClickListener({ _: BaseQuickAdapter<*, *>, _: View, position: Int ->
            val favoriteRecord = adapter.data[position]
            Router.startChatDetail(this, favoriteRecord)
        })

        // The row position is captured when the long press happens and is reused after the server
        // replies during a delete.
        adapter.setOnItemLongClickListener({ _: BaseQuickAdapter<*, *>, _: View, position: Int ->
            val items = resources.getStringArray(R.array.favorite_arrays)
            DialogHelper.showItemsChooseDialog(this, items, DialogInterface.OnClickListener { dialog, which ->
                val item = items[which]
                // The choice is matched by its displayed text, so the strings in favorite_arrays
                // must equal the forward and delete strings; any other entry only closes the
                // dialog.
                when (item) {
                    getString(R.string.forward) -> {
                        val record = adapter.data[position]
                        ForwardHelper.start(this, record, object: UpDownloadInterface.OnDownloadCallback{
                            override fun onSuccess(file: File) {
                                dismissPromptView()
                            }

                            override fun onFailure(msg: String) {
                                getString(R.string.download_failed).toast()
                            }

                            // The loading view appears on the first progress event and is not
                            // shown again while it is visible; success hides it.
                            override fun onProgress(progress: Progress) {
                                if (!isPromptViewVisible()) {
                                    showLoadingPromptView()
                                }
                            }
                        })
                    }
                    getString(R.string.delete) -> {
                        val record = adapter.data[position]
                        // Local removal happens only after the server confirms the delete, so a
                        // failed request leaves both the database and the list unchanged.
                        ChatInterface.deleteChatFavorite(record.favoriteId, object : BaseRequestCallback<Any>() {
                            override fun onSuccess(t: Any) {
                                record.delete()
                                adapter.remove(position)
                                setResult(Activity.RESULT_OK)
                            }
                        })
                    }
                }
                dialog.cancel()
            }).show()
            // Returning true consumes the long press so it is not also handled as a tap.
            true
        })

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // 添加分割线
        val divider = DividerItemDecoration(this, RecyclerView.VERTICAL)
        divider.setDrawable(ContextCompat.getDrawable(this, R.drawable.divider_vertical_transparent_14dp))
        recyclerView.addItemDecoration(divider)
        recyclerView.adapter = favoriteAdapter

        initData()

        initSearchView()
    }

    private fun initData() {
        doAsync {
            // Runs off the main thread, so the query result is posted back to the RecyclerView
            // before it touches the adapter.
            val favoriteRecords = MessageDao.getFavoriteTypes(intent.getStringExtra(SECTION_TYPE))

            findViewById<RecyclerView>(R.id.recyclerView).post {
                favoriteAdapter.replaceData(favoriteRecords)
            }
        }
    }

    private fun initSearchView() {
        val searchIcon = getSearchIcon()
        searchIcon?.setOnClickListener {
            // An empty list makes the search icon do nothing.
            if (favoriteAdapter.data.size == 0) {
                return@setOnClickListener
            }

            FavoriteSearchActivity.start(this, MessageType.ALL.type)
        }
    }
}
