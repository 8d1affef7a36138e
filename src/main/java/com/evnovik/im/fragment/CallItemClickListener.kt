/*
 * Handles a tap on a call log row: if the log's room id belongs to a known friend, it requests the
 * mandatory permissions and passes the result to CallPermissionConsumer.
 */
package com.evnovik.im.fragment

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.tbruyelle.rxpermissions2.RxPermissions
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.core.database.CallLog

internal class CallItemClickListener(
    val fragment: SearchCallsFragment,
    private val permissionRequester: RxPermissions
) : BaseQuickAdapter.OnItemClickListener {


    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        val log = fragment.searchCallsAdapter.data[position] as CallLog

        // Nothing happens when the friend map is null or has no entry for the log's room id.
        DataHelper.getFriendMap()?.let { friendMap ->
            if (friendMap.containsKey(log.roomId)) {
                permissionRequester.request(*Constants.MANDATORY_PERMISSIONS)
                    ?.subscribe(CallPermissionConsumer(friendMap, this, log))
            }
        }
    }
}
