/*
 * Shows favorited images in a four-column grid split into sticky month headers, and lets the user
 * open, forward or delete each one. onCreate puts the click handlers on the lazily built adapter
 * and builds a header decoration whose group names come from that same adapter data. It then
 * installs the grid and decoration and finally calls initData. initData queries image favorites
 * off the main thread and posts the list back through the RecyclerView. A successful delete
 * removes the row, calls delete on the record and sets RESULT_OK.
 */
package com.evnovik.im.activity

import android.app.Activity
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.evnovik.im.R
import com.evnovik.im.adapter.FavoriteAlbumAdapter
import com.evnovik.im.base.BaseToolbarActivity
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.listener.GroupListener
import com.evnovik.im.common.net.UpDownloadInterface
import com.evnovik.im.common.utils.DateFormatHelper
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.DisplayUtils
import com.evnovik.im.common.widget.StickyDecoration
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.core.database.dao.MessageDao
import com.evnovik.im.core.listener.BaseRequestCallback
import com.evnovik.im.core.model.MessageType
import com.evnovik.im.helper.ChatInterface
import com.evnovik.im.helper.ForwardHelper
import com.lzy.okgo.model.Progress
import com.chad.library.adapter.base.BaseQuickAdapter
import android.content.DialogInterface
import java.io.File
import kotlinx.android.synthetic.main.activity_favorite.*

class FavoriteAlbumActivity : BaseToolbarActivity() {

    // Takes the inflated RecyclerView, so the first access must come after setContentView; here
    // that is the listener setup in onCreate.
    private val albumAdapter: FavoriteAlbumAdapter by lazy {
        FavoriteAlbumAdapter(recyclerView)
    }

    private fun initData() {
        doAsync {
            val selectAll = MessageDao.getFavoriteTypes(MessageType.IMAGE.type)
            // The query runs in the background block, and posting to the view applies replaceData
            // on the UI thread, where adapter changes belong.
            recyclerView.post {
                albumAdapter.replaceData(selectAll)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)
        title = getString(R.string.media)


        albumAdapter.onItemClickListener = AlbumItemClickListener(albumAdapter, this)
        albumAdapter.onItemLongClickListener =
            BaseQuickAdapter.OnItemLongClickListener { adapter, view, position ->

                val list = resources.getStringArray(R.array.favorite_arrays)
                // The chosen label is matched against localized strings rather than by index, so
                // the order of favorite_arrays does not matter; any other label just closes the
                // dialog.
                DialogHelper.showItemsChooseDialog(this, list, DialogInterface.OnClickListener { dialog, which ->
                    val s = list[which]
                    if (s == getString(R.string.forward)) {
                        val record = albumAdapter.data[position] as FavoriteRecord
                        // Progress shows the loading prompt only while it is not already visible;
                        // success or failure hides it, and failure also shows a toast.
                        ForwardHelper.start(this, record, object : UpDownloadInterface.OnDownloadCallback {
                            override fun onSuccess(file: File) {
                                dismissPromptView()
                            }

                            override fun onFailure(msg: String) {
                                dismissPromptView()
                                toast(getString(R.string.download_failed))
                            }

                            override fun onProgress(percent: Progress) {
                                if (!isPromptViewVisible) {
                                    showLoadingPromptView()
                                }
                            }

                        })
                    } else if (s == getString(R.string.delete)) {
                        val record = albumAdapter.data[position] as FavoriteRecord
                        ChatInterface.deleteChatFavorite(record.favoriteId, object : BaseRequestCallback<Any>() {
                            override fun onSuccess(t: Any) {
                                // The index is looked up again instead of reusing position,
                                // because the list may change while the request is pending; if the
                                // record is gone, no row is removed.
                                val index = albumAdapter.data.indexOf(record)
                                if (index >= 0) albumAdapter.remove(index)
                                record.delete()
                                // Tells the caller that the favorites changed.
                                setResult(Activity.RESULT_OK)
                            }
                        })
                    }
                    // Runs for every choice, so the chooser closes whether or not an action was
                    // taken.
                    dialog.cancel()

                }).show()
                // Marks the long press as handled.
                return@OnItemLongClickListener true
            }


        recyclerView.setHasFixedSize(true)
        // A header's name is the month group of the record's favorite timestamp; out-of-range
        // positions get an empty name, for example position 10 when the data holds 10 items.
        val grouping = StickyDecoration.Builder
            .init(GroupListener { position -> // 获取组名，用于标记不同的组

                if (albumAdapter.data.size > position && position > -1) {
                    val item = albumAdapter.data[position]
                    return@GroupListener DateFormatHelper.getMonthGroup((item as FavoriteRecord).favoriteTimestamp)
                } else {
                    return@GroupListener ""
                }
            })
            .setGroupBackground(ContextCompat.getColor(this, R.color.color_f5f5f5)) //背景颜色
            .setGroupHeight(DisplayUtils.dp2px(this, 35f)) //高度
            .setDivideColor(ContextCompat.getColor(this, R.color.color_f5f5f5)) //分割线颜色
            .setGroupTextColor(ContextCompat.getColor(this, R.color.DarkGray)) //字体颜色
            .setGroupTextSize(DisplayUtils.sp2px(this, 15f)) //字体大小
            .setTextSideMargin(DisplayUtils.dp2px(this, 10f)) //左边对齐间隔
            .build()
        val gridLayoutManager = GridLayoutManager(this, 4)
        // The decoration receives the RecyclerView and this manager before either is attached
        // below.
        grouping.resetSpan(recyclerView, gridLayoutManager)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.addItemDecoration(grouping)
        recyclerView.adapter = albumAdapter
        // Called last, so the posted replaceData reaches an adapter that is already attached to
        // the list.
        initData()

    }
}
