/*
 * Click listener that does nothing, for views that must have a listener but no action.
 */
package com.rendara.bluebean

import android.view.View

object MultiViewNoOpClickListener : View.OnClickListener {

    override fun onClick(v: View?) {
        // 不执行任何操作
    }
}
