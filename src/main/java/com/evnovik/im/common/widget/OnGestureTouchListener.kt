/*
 * Routes a view's touches through a GestureDetector to report single and double taps separately.
 */
package com.evnovik.im.common.widget

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/** Tells a single tap from a double tap on a view. */
class OnGestureTouchListener(context: Context, private val listener: OnClickListener) : View.OnTouchListener {

    interface OnClickListener {
        fun onSingleClick()
        fun onDoubleClick()
    }

    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down lets the detector receive the rest of the gesture.
        override fun onDown(e: MotionEvent): Boolean = true

        // Runs only once the double-tap timeout passes without a second tap, so single taps arrive
        // late.
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            listener.onSingleClick()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            listener.onDoubleClick()
            return true
        }
    })

    override fun onTouch(v: View?, event: MotionEvent): Boolean = detector.onTouchEvent(event)
}
