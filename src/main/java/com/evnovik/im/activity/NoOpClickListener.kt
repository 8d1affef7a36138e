/*
 * Click listener that does nothing; a private constructor leaves one shared instance.
 */
package com.evnovik.im.activity

import android.view.View

/**
 *消费click事件
 */
class NoOpClickListener private constructor(): View.OnClickListener {
    companion object {
        val NO_OP_LISTENER = NoOpClickListener()
    }
    override fun onClick(view: View?) {

    }
}
