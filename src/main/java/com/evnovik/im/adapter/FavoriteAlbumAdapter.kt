/*
 * Binds each FavoriteRecord to a CommonMediaGrid item in a grid RecyclerView and passes it a
 * thumbnail size based on the screen width and the grid's span count. The size is computed on the
 * first bind, cached, and reused for every later row.
 */
package com.evnovik.im.adapter

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.R
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.views.CommonMediaGrid

class FavoriteAlbumAdapter(
    private val mRecyclerView: RecyclerView,
    layoutResId: Int = R.layout.item_favorite_album
) : BaseQuickAdapter<FavoriteRecord, BaseViewHolder>(layoutResId) {


    /**
     * Cached thumbnail edge in pixels; 0 means it has not been computed yet, so a span count
     * change after the first bind is not picked up.
     */
    private var mImageResize = 0


    /**
     * Gets mImageResize, computing it from the grid's span count on first use.
     *
     * @return mImageResize as Int
     */
    private fun getImageResize(context: Context): Int {
        // Example: 1080 px wide, 8 px spacing, 4 spans gives (1080 - 3 * 8) / 4 = 264, halved to
        // 132. The cast throws if the layout manager is not a GridLayoutManager.
        if (mImageResize == 0) {
            val lm = mRecyclerView.layoutManager as GridLayoutManager
            val spanCount = lm.spanCount
            val availableWidth = context.resources.displayMetrics.widthPixels -
                    context.resources
                        .getDimensionPixelSize(R.dimen.media_grid_spacing) * (spanCount - 1)
            mImageResize = availableWidth / spanCount
            mImageResize = (mImageResize * 0.5f).toInt()
        }
        return mImageResize
    }

    override fun convert(helper: BaseViewHolder, item: FavoriteRecord) {
        val mediaGrid = helper.itemView as CommonMediaGrid

        mediaGrid.bindMedia(item, getImageResize(mContext))
    }
}
