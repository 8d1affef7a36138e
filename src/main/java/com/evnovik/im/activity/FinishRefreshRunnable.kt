/*
 * Finds the chat_srl_refresh SmartRefreshLayout through the task's activity and ends its refresh;
 * LoadMessagesTask posts it to the UI thread.
 */
package com.evnovik.im.activity

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.evnovik.im.R

class FinishRefreshRunnable(private val task: LoadMessagesTask) : Runnable {
    override fun run() {
        task.activity.findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).finishRefresh()
    }
}
