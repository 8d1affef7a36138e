package com.rendara.bluebean

import android.view.View

/**
 * Shared, stateless listener that consumes the click and does nothing, so one instance can serve
 * any number of views.
 */
object MultiViewNoOpClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
    }
}
