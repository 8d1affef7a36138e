/*
 * Turns a tap on the preview's join button into a confirmed join, and disables the button so it
 * cannot be pressed again.
 */
package com.evnovik.im.activity

import android.view.View
import android.widget.Button
import com.evnovik.im.R

class RetryJoinClickListener(private val callback: GroupJoinCallback) : View.OnClickListener {
    override fun onClick(v: View) {
        val button = callback.activity.findViewById<Button>(R.id.btnJoinGroup)
        button.isEnabled = false
        callback.activity.join(callback.result,true)
    }
}
