package com.evnovik.im.activity

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.evnovik.im.adapter.FavoriteAdapter
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.helper.Router

/**
 * Tapping a search result opens the chat detail for the favorite at that row.
 */
internal class FavoriteItemClickListener(
    private val favoriteAdapter: FavoriteAdapter,
    private val activity: FavoriteSearchActivity
) : BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        Router.startChatDetail(activity, favoriteAdapter.data[position] as FavoriteRecord)
    }
}
