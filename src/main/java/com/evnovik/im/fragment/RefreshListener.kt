/*
 * On pull to refresh, runs CommonHelper.cryptoSettingCallback with a ConversationListCallback,
 * then ends the refresh indicator.
 */
package com.evnovik.im.fragment

import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import com.evnovik.im.R
import com.evnovik.im.common.utils.CommonHelper

internal class RefreshListener(private val fragment: MessageFragment) :
    OnRefreshListener {

    override fun onRefresh(refreshLayout: RefreshLayout) {
        fragment.context?.also {
            CommonHelper.cryptoSettingCallback(it, ConversationListCallback(fragment))

            // The refresh ends right after the call returns. With a null context, neither step
            // runs.
            fragment.view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        }
    }
}
