/*
 * Button click that calls the fragment's selectText with this adapter.
 */
package com.evnovik.im.fragment

import android.view.View
import com.evnovik.im.adapter.MessageAdapter

internal class SelectTextClickListener(private val adapter: MessageAdapter, private val fragment: MessageFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.selectText(adapter)
    }
}
