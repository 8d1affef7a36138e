/*
 * Forwards a click to the fragment's batch delete dialog, passing the adapter's selection as it
 * stands at click time.
 */
package com.evnovik.im.fragment

import android.view.View
import com.evnovik.im.adapter.MessageAdapter

internal class BatchDeleteClickListener(private val adapter: MessageAdapter, private val fragment: MessageFragment): View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.showBatchDeleteDialog(adapter.selects)
    }
}
