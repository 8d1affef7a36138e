/*
 * Opens the chat detail screen for a tapped favorite by passing the adapter's record at the
 * clicked position to the router, cast to a favorite record.
 */
package com.evnovik.im.activity

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.evnovik.im.adapter.FavoriteAdapter
import com.evnovik.im.core.database.FavoriteRecord
import com.evnovik.im.helper.Router

internal class ItemClickListener(private val favoriteAdapter: FavoriteAdapter, private val activity: MyFavoriteActivity) : BaseQuickAdapter.OnItemClickListener {

    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        Router.startChatDetail(activity, favoriteAdapter.data[position] as FavoriteRecord)
    }
}
