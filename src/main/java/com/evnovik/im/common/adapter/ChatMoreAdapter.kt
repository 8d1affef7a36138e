/*
 * Binds each ChatMoreModel to one row of the given layout, putting its resId image in ivChatMore
 * and its content in tvChatMore; a null item sets nothing.
 */
package com.evnovik.im.common.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.common.R
import com.evnovik.im.core.model.ChatMoreModel

class ChatMoreAdapter(layoutId: Int = R.layout.item_recyclerview_chat_more) : BaseQuickAdapter<ChatMoreModel, BaseViewHolder>(layoutId) {
    override fun convert(helper: BaseViewHolder, item: ChatMoreModel?) {
        item?.let {
            helper.setImageResource(R.id.ivChatMore, item.resId)
            helper.setText(R.id.tvChatMore, item.content)
        }

    }

}
