package com.rendara.bluebean

import com.scwang.smart.refresh.layout.SmartRefreshLayout

class GetHistoryNoMoreDataRunnable(private val outer: GetHistoryFromDatabase) : Runnable {

    override fun run() {
        outer.activity.findViewById<SmartRefreshLayout>(R.id.chat_srl_refresh).finishRefreshWithNoMoreData()
    }

}
