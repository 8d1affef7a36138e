/*
 * Opens the favorite preview for a tapped album cell, passing the record's message id and a null
 * third argument.
 */
package com.evnovik.im.activity

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.adapter.FavoriteAlbumAdapter
import com.evnovik.im.core.database.FavoriteRecord

internal class AlbumItemClickListener(
    private val albumAdapter: FavoriteAlbumAdapter,
    private val activity: FavoriteAlbumActivity
) :
    BaseQuickAdapter.OnItemClickListener {

    override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
        // Reads from the favorites adapter rather than the callback's adapter, and the cast
        // requires every entry there to be a FavoriteRecord.
        val item = albumAdapter.data[position] as FavoriteRecord
        FavoritePreviewActivity.start(activity, item.messageId, null)

    }
}
