/*
 * Receives the outcome of a QR code join request from DecodeQRCodeGroupActivity and updates that
 * activity's layout, which has a preview section and an error section, only one of which is shown.
 * On failure, the error section shows a message chosen by error code. On success, the preview
 * shows the group's avatar and its name with the member count, and the join button is wired to
 * send a confirmed join. For a confirmed join, JoinGroupAsyncBlock does the local join work off
 * the main thread.
 */
package com.evnovik.im.activity

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.evnovik.im.R
import com.evnovik.im.common.ext.doAsync
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.listener.BaseRequestCallback

class GroupJoinCallback(
    val activity: DecodeQRCodeGroupActivity,
    val isJoin: Boolean,
    val result: String
) :
    BaseRequestCallback<GroupInfo>() {
    override fun onFailure(errorCode: Int?, errorMsg: String?) {
        super.onFailure(errorCode, errorMsg)
        activity.findViewById<ConstraintLayout>(R.id.constraintLayout).visibility = View.GONE
        activity.findViewById<ConstraintLayout>(R.id.errorConstraintLayout).visibility =
            View.VISIBLE
        activity.dismissPromptView()
        // Codes -10006, -10007 and -10008 map to fixed strings, and any other code shows the
        // server's errorMsg, which may be null.
        activity.findViewById<TextView>(R.id.tvErrorStatus).text = when (errorCode) {
            -10006 -> //群聊邀请确认开启
                activity.getString(R.string.group_chat_invitation_confirmation_is_turned_on)
            -10007 -> //二维码已过期
                activity.getString(R.string.qr_code_has_expired)
            -10008 -> //二维码已失效
                activity.getString(R.string.qr_code_is_invalid_as_tip)
            else -> errorMsg
        }
    }

    override fun onSuccess(bean: GroupInfo) {
        activity.dismissPromptView()
        activity.title = activity.getString(R.string.group_info)
        activity.findViewById<ConstraintLayout>(R.id.errorConstraintLayout).visibility = View.GONE
        activity.findViewById<ConstraintLayout>(R.id.constraintLayout).visibility =
            View.VISIBLE
        // For example, name Team and memberCount 5 give Team(5).
        val name = "${bean.name}(${bean.memberCount})"
        val avatar = bean.avatar

        PictureHelper.loadCircle(
            avatar,
            activity.findViewById(R.id.ivGroupAvatar),
            R.drawable.ic_group_icon_140dp
        )
        activity.findViewById<TextView>(R.id.tvGroupName).setText(name)
        if (isJoin) {
            //发送进入群聊通知
            doAsync { JoinGroupAsyncBlock(this@GroupJoinCallback, bean).invoke(this) }
        }
        activity.findViewById<Button>(R.id.btnJoinGroup)
            .setOnClickListener(RetryJoinClickListener(this))
    }
}
