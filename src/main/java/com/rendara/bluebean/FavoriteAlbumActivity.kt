/*
 * Shows favorited images in a four-column grid under sticky month headers, with data read from the
 * local message store. onCreate wires the adapter's tap and long-press handlers, builds the header
 * decoration and grid, then calls initData, which queries on a background thread and posts the
 * list back to the RecyclerView. A tap opens a preview by message id, and a long press offers
 * forward or delete. A successful delete removes the item from both the adapter and the local
 * record and sets RESULT_OK for the calling screen.
 */
package com.rendara.bluebean

import adapter.FavoriteAlbumAdapter
import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import base.BaseToolbarActivity
import com.chad.library.adapter.base.BaseQuickAdapter
import com.lzy.okgo.model.Progress
import com.rendara.aillo.common.ext.doAsync
import com.rendara.aillo.common.ext.toast
import com.rendara.aillo.common.listener.GroupListener
import com.rendara.aillo.common.net.UpDownloadInterface
import com.rendara.aillo.common.utils.DateFormatHelper
import com.rendara.aillo.common.utils.DialogHelper
import com.rendara.aillo.common.utils.DisplayUtils
import com.rendara.aillo.common.widget.StickyDecoration
import com.rendara.aillo.core.database.FavoriteRecord
import com.rendara.aillo.core.database.dao.MessageDao
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageType
import helper.ChatInterface
import helper.ForwardHelper
import java.io.File

class FavoriteAlbumActivity : BaseToolbarActivity() {

    /**
     * Lazy, so the lookup runs on first use; in onCreate that first use comes after
     * setContentView, when the RecyclerView exists.
     */
    private val albumAdapter: FavoriteAlbumAdapter by lazy {
        FavoriteAlbumAdapter(findViewById(R.id.recyclerView))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        title = getString(R.string.media)

        albumAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { _, _, position ->
            FavoritePreviewActivity.start(this, albumAdapter.data[position].messageId, null)
        }
        albumAdapter.onItemLongClickListener =
                BaseQuickAdapter.OnItemLongClickListener { _, _, position ->
                    val arrays = resources.getStringArray(R.array.favorite_arrays)
                    // The chosen item is matched by comparing its text with the forward and delete
                    // strings, so the array entries must equal those strings exactly; an entry
                    // matching neither only closes the dialog.
                    val dialog = DialogHelper
                            .showItemsChooseDialog(this, arrays, DialogInterface
                            .OnClickListener { dialog, which ->
                                when (arrays[which]) {
                                    getString(R.string.forward) -> {
                                        // The item is cast to FavoriteRecord, so every adapter
                                        // entry reaching this branch must be one.
                                        ForwardHelper.start(
                                                this,
                                                albumAdapter.data[position] as FavoriteRecord,
                                                object : UpDownloadInterface.OnDownloadCallback {
                                                    override fun onSuccess(file: File) {
                                                        dismissPromptView()
                                                    }

                                                    // The loading view is dismissed on both outcomes,
                                                    // and only a failure shows a message.
                                                    override fun onFailure(e: String) {
                                                        dismissPromptView()
                                                        toast(getString(R.string.download_failed))
                                                    }

                                                    override fun onProgress(progress: Progress) {
                                                        // Progress can fire many times; the loading view is
                                                        // shown only once, on the first update, and
                                                        // dismissed in onSuccess or onFailure.
                                                        if (!isPromptViewVisible()) {
                                                            showLoadingPromptView()
                                                        }
                                                    }
                                                })
                                    }
                                    getString(R.string.delete) -> {
                                        val record = albumAdapter.data[position] as FavoriteRecord
                                        // Only onSuccess is overridden, so after a failed request
                                        // the grid and the local record stay unchanged.
                                        ChatInterface.deleteChatFavorite(
                                                record.favoriteId,
                                                object : BaseRequestCallback<Any>() {
                                                    // The adapter row is removed first, then the stored
                                                    // record is deleted, and RESULT_OK tells the caller
                                                    // its favorites changed.
                                                    override fun onSuccess(t: Any) {
                                                        albumAdapter.remove(position)
                                                        record.delete()
                                                        setResult(Activity.RESULT_OK)
                                                    }
                                                })
                                    }
                                }
                                // Runs right after the action starts, so the dialog closes before
                                // the download or delete request finishes.
                                dialog.cancel()
                            })
                    dialog.show()
                    // Returning true consumes the long press, so the tap listener does not also
                    // fire.
                    true
                }
        findViewById<RecyclerView>(R.id.recyclerView).run {

            setHasFixedSize(true)
            // Sticky month headers over the grid of favorite images
            val itemDecoration = StickyDecoration
                    .Builder
                    .init(object : GroupListener {
                        override fun getGroupName(position: Int): String? {
                            // Positions outside the data, such as -1 or a position equal to the
                            // size, get an empty group name instead of indexing past the list;
                            // with three items, position 3 takes this path.
                            if (albumAdapter.data.size > position && position > -1) {
                                return DateFormatHelper
                                        .getMonthGroup(albumAdapter.data[position]
                                                .favoriteTimestamp)
                            }
                            return ""
                        }
                    })
                    .setGroupBackground(ContextCompat.getColor(this@FavoriteAlbumActivity, R.color.color_f5f5f5))
                    .setGroupHeight(DisplayUtils.dp2px(this@FavoriteAlbumActivity, 35F))
                    .setDivideColor(ContextCompat.getColor(this@FavoriteAlbumActivity, R.color.color_f5f5f5))
                    .setGroupTextColor(ContextCompat.getColor(this@FavoriteAlbumActivity, R.color.DarkGray))
                    .setGroupTextSize(DisplayUtils.sp2px(this@FavoriteAlbumActivity, 15F))
                    .setTextSideMargin(DisplayUtils.dp2px(this@FavoriteAlbumActivity, 10F))
                    .build()

            // The same four-column manager is given to the decoration and then set on the
            // RecyclerView, so both work from one instance.
            val manager = GridLayoutManager(this@FavoriteAlbumActivity, 4)
            itemDecoration.resetSpan(this, manager)
            layoutManager = manager
            addItemDecoration(itemDecoration)
            adapter = albumAdapter
        }
        // Runs after the adapter is attached, so the loaded list fills the grid that is already in
        // place.
        initData()
    }


    private fun initData() {
        // The database query runs off the main thread; post hands the result back so replaceData
        // touches the adapter on the UI thread.
        doAsync {
            val list = MessageDao
                    .getFavoriteTypes(MessageType.IMAGE.type)
            findViewById<RecyclerView>(R.id.recyclerView).post {
                albumAdapter.replaceData(list)
            }
        }
    }
}
