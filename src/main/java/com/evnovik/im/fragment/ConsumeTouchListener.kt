/*
 * Marks every touch as handled, so touches stop at the attached view.
 */
package com.evnovik.im.fragment

import android.view.MotionEvent
import android.view.View

internal object ConsumeTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        return true
    }

}
