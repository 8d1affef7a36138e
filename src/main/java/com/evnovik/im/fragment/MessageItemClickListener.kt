/*
 * Sends a tap to startChatActivity outside edit mode, or to adapter.updateEvent in edit mode.
 */
package com.evnovik.im.fragment

import android.view.View
import com.evnovik.im.adapter.MessageAdapter
import com.evnovik.im.common.listener.OnItemClickListener

internal class MessageItemClickListener(private val adapter: MessageAdapter, private val fragment: MessageFragment) : OnItemClickListener {

    override fun onItemClick(view: View, position: Int) {
        // Removes the header rows from the position. With one header, position 3 gives index 2.
        val index = position - fragment.footerWrapper!!.headersCount
        if (!adapter.isEdit) {
            fragment.startChatActivity(index)
        } else {
            adapter.updateEvent(view, index)
        }
    }
}
