/*
 * Finds the chat_srl_refresh layout and calls finishRefreshWithNoMoreData; LoadMessagesTask posts
 * it when a page query returns no rows.
 */
package com.evnovik.im.activity

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.evnovik.im.R

class HideRefreshRunnable(private val task: LoadMessagesTask) : Runnable {
    override fun run() {
        task.activity.findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).finishRefreshWithNoMoreData()
    }
}
