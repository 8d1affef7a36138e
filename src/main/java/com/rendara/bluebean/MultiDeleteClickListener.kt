/*
 * Deletes each message in the adapter's multi-select list by its index when multi-select is open,
 * and clears that list on every click.
 */
package com.rendara.bluebean

import android.util.Log
import android.view.View

internal class MultiDeleteClickListener(private val activity: GroupChatActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        if (activity.chatAdapter.isOpenMultiSelect) {
            val data = activity.chatAdapter.multiData
            for (i in data.indices){
                Log.d("TAG_CHAT_ITEM","postion:"+data[i].index)
                // Only the last deletion gets a callback, which refreshes the adapter 200 ms later
                // through the activity handler. An empty selection means no deletes and no
                // refresh.
                if (i==data.size-1){
                    activity.deleteMessage(data[i].index){
                        activity.handler.postDelayed({
                           activity.chatAdapter.notifyDataSetChanged()
                        },200)
                    }
                }else{
                    activity.deleteMessage(data[i].index) {}
                }

            }
        }
        // The clear runs even when multi-select is closed.
        activity.chatAdapter.multiData.clear()
    }
}
