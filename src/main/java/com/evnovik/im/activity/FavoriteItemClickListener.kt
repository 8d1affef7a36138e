package com.evnovik.im.activity

import android.app.Activity
import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.evnovik.im.adapter.FavoriteAdapter
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.helper.Router

/**
 * Tapping a search result (FavoriteSearchActivity) or a section row (FavoriteSectionActivity) opens
 * the chat detail for the favorite at that row. Items in favoriteAdapter are cast to FavoriteRecord,
 * so the cast throws if the list holds any other type.
 */
internal class FavoriteItemClickListener(
    private val favoriteAdapter: FavoriteAdapter,
    val activity: Activity
) : BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        Router.startChatDetail(activity, favoriteAdapter.data[position] as FavoriteRecord)
    }
}
