/*
 * Reacts to the permission result for one tapped call log. When permission is granted and the
 * network is available, it starts VoipActivity for the friend in that log's room. Otherwise it
 * shows a no-network dialog or a permission toast.
 */
package com.evnovik.im.fragment

import com.evnovik.im.R
import com.evnovik.im.activity.VoipActivity
import com.evnovik.im.adapter.DismissClickListener
import com.evnovik.im.common.utils.DialogHelper
import com.evnovik.im.common.utils.NetworkUtil
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.CallLog
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.helper.ChatHelper
import io.reactivex.functions.Consumer

internal class CallPermissionConsumer(
    private val friendMap: HashMap<String, FriendInfo>,
    private val item: CallItemClickListener,
    private val log: CallLog
) : Consumer<Boolean> {
    override fun accept(b: Boolean?) {
        if (b!!) {
            // 该行作用：判断网络是否可用
            if (!NetworkUtil.checkNet(item.fragment.activity!!)) {
                DialogHelper
                    .showSimpleDialog(
                        item.fragment.activity!!,
                        item.fragment.getString(R.string.network_not_available_now_check_network),
                        DismissClickListener.dismissListener,
                        false
                    )
                    .show()
                return
            }
            // Only "rtc_audio" gives an audio call; any other value, for example "rtc_video" or an
            // unrecognised type, gives "video".
            val type =
                if (log.type == "rtc_audio") "audio" else "video"
            // The non-null friend lookup relies on CallItemClickListener having checked that the
            // friend map contains this room id before subscribing.
            VoipActivity.start(
                item.fragment.context!!,
                ChatHelper.getRtcModelParam(type, friendMap[log.roomId]!!)
            )
        } else {
            ToastUtils.getInstance().shortToast(item.fragment.getString(R.string.please_agree_camera_permissions))
        }
    }
}
