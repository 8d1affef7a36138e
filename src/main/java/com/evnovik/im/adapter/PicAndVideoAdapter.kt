/*
 * Binds chat messages into a media grid, where each cell is a CommonMediaGrid given a thumbnail
 * size derived from the screen width and the grid's column count.
 */
package com.evnovik.im.adapter

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.R
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.views.CommonMediaGrid

class PicAndVideoAdapter(private val mRecyclerView: RecyclerView,
                         layoutResId: Int = R.layout.item_favorite_album) :
    BaseQuickAdapter<ChatMessage, BaseViewHolder>(layoutResId) {
    private var mImageResize = 0

    /**
     * Computed once and cached: the screen width minus the gaps between columns, split per column,
     * then halved. With 1080 px, 3 spans and an 8 px spacing: 1080 − 16 = 1064, 1064 / 3 = 354
     * (integer division), and half of that is 177. The RecyclerView must already use a
     * GridLayoutManager, or the cast throws.
     */
    private fun getImageResize(context:Context): Int {
        if (mImageResize == 0) {
            val lm = mRecyclerView.layoutManager as GridLayoutManager
            val spanCount = lm.spanCount
            val availableWidth: Int = context.resources.displayMetrics.widthPixels -
                    context.resources.getDimensionPixelSize(R.dimen.media_grid_spacing) * (spanCount - 1)
            mImageResize = (0.5f * (availableWidth / spanCount)).toInt()
        }
        return mImageResize
    }

    override fun convert(helper: BaseViewHolder, item: ChatMessage?) {
        (helper.itemView as CommonMediaGrid)
            .bindMedia(item, getImageResize(mContext))
    }

}
