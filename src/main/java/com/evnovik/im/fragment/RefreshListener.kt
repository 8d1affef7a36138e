package com.evnovik.im.fragment

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.a.f_2
import com.scwang.smart.refresh.layout.c.g_2
import com.evnovik.im.R
import com.evnovik.im.common.utils.CommonHelper

internal class RefreshListener(private val fragment: MessageFragment) :
    g_2 {

    override fun onRefresh(refreshLayout: f_2) {
        // Does nothing if the fragment is detached. `fragment.view` must be non-null or `!!`
        // throws.
        fragment.context?.also {
            CommonHelper.cryptoSettingCallback(it, ConversationListCallback(fragment))

            fragment.view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).b()
        }
    }
}
