/*
 * A long press opens the clear dialog for the item, after header rows are subtracted from the
 * position.
 */
package com.evnovik.im.fragment

import android.view.View
import com.evnovik.im.adapter.MessageAdapter
import com.evnovik.im.common.listener.OnItemLongClickListener

internal class MessageItemLongClickListener(private val adapter: MessageAdapter, private val fragment: MessageFragment) : OnItemLongClickListener {

    override fun onItemLongClick(view: View, position: Int) {
        // Long presses are ignored while the adapter is in edit mode.
        if (!adapter.isEdit) {
            fragment.showClearDialog(position - fragment.footerWrapper!!.headersCount)
        }
    }
}
