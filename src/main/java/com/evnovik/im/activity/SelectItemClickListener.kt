package com.evnovik.im.activity

import android.view.View
import com.evnovik.im.adapter.SelectRecentContactAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter

internal class SelectItemClickListener(private val adapter: SelectRecentContactAdapter, private val activity: ForwardGroupActivity) : BaseRecyclerViewAdapter.OnItemClickListener {

    /**
     * Tapping a chip deselects it in both lists and refreshes the matching row above.
     */
    override fun onClicked(view: View, position: Int) {
        val conversation = adapter.getData()[position]
        activity.removeChecked(conversation)
        conversation.isSelect = false
        val recentContactAdapter = activity.recentContactAdapter
        if (recentContactAdapter != null) {
            // indexOf returns -1 when the conversation is not in the list.
            val indexOf = recentContactAdapter.data.indexOf(conversation)
            recentContactAdapter?.notifyItemChanged(indexOf)
        }
        activity.horizontalVisibility()
    }
}
