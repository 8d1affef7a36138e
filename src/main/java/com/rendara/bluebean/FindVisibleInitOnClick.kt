package com.rendara.bluebean

import android.view.View
import android.widget.RelativeLayout

internal class FindVisibleInitOnClick(
    private val outer: FindVisibleInit,
    private val lastVisibleItemPosition: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val indexOfFirst = outer.activity.chatAdapter.data.indexOfFirst {
            it.messageId == outer.activity.lastVisiMessage?.messageId
        }
        if (indexOfFirst != -1) {
            outer.activity.handler.postDelayed({
                outer.activity.linearLayoutManager?.scrollToPosition(indexOfFirst)
                outer.activity.chatAdapter.notifyItemChanged(lastVisibleItemPosition)
                outer.activity.chatAdapter.notifyItemRangeChanged(
                    lastVisibleItemPosition,
                    lastVisibleItemPosition
                )
                outer.activity.isUpdateLastVisibleItemPosition = true
            }, 500)
        }
        outer.activity.findViewById<RelativeLayout>(R.id.flUnreadMessages).visibility = View.GONE
    }

}
