package com.evnovik.im.activity

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.adapter.FavoriteAdapter
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.helper.Router

/**
 * Items in favoriteAdapter are cast to FavoriteRecord, so the cast throws if the list holds any
 * other type.
 */
internal class FavoriteItemClickListener(private val favoriteAdapter: FavoriteAdapter, val activity: FavoriteSectionActivity) : BaseQuickAdapter.OnItemClickListener {

    override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
        Router.startChatDetail(activity, favoriteAdapter.data[position] as FavoriteRecord)
    }
}
