package com.rendara.bluebean

import kotlin.jvm.internal.Ref

class GetHistoryRunnable(
    private val outer: GetHistoryFromDatabase,
    private val unReadCount: Ref.IntRef
) : Runnable {

    override fun run() {
        outer.activity.chatAdapter.notifyDataSetChanged()
        if (outer.isScroll) {
            outer.activity.scrollPositionPost()
            outer.activity.findVisibleInit(unReadCount.element)
        }
        outer.activity.loading = true
    }

}
