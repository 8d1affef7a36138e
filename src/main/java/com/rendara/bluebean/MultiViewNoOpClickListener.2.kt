package com.rendara.bluebean

import android.view.View

internal object MultiViewNoOpClickListener : View.OnClickListener {
    /**
     * This shared stateless instance absorbs clicks and does nothing with them.
     */
    override fun onClick(v: View?) {
        // 不执行任何操作
    }
}
