package fragment.trends

import android.os.Bundle
import com.vanniktech.emoji.EmojiEditText
import com.rendara.aillo.common.utils.ToastUtils
import com.rendara.aillo.core.listener.BaseRequestCallback
import com.rendara.aillo.core.model.MessageEvent
import com.rendara.aillo.core.model.trend.TrendsReplySubModel
import com.rendara.bluebean.R
import org.greenrobot.eventbus.EventBus

/**
 * Handles the result of sending a reply: publishes the new sub-reply and the
 * comment count change, then clears the input and closes the dialog.
 */
class SendCommentCallback(private val fragment: TrendsReplyInputFragment) :
    BaseRequestCallback<TrendsReplySubModel>() {
    override fun onSuccess(t: TrendsReplySubModel) {
        // Sender fields are set from the local user before posting, so subscribers get them with
        // the item; this throws if userInfo or arguments is null.
        t.senderAvatar = fragment.userInfo!!.avatar
        t.senderName = fragment.userInfo!!.name
        t.receiverName = fragment.arguments!!.getString("receiverName")
        EventBus.getDefault().post(MessageEvent("trendsReplyInputFragment",
            "insertSubReply",
            true, Bundle().apply {
                putSerializable("item", t)
            }))
        EventBus.getDefault().post(MessageEvent("trendsReplyInputFragment",
            "updateCommentNum",
            true, Bundle().apply {
                putString("action", "add")
            }))
        // Skipped if the fragment's view is gone by the time the response arrives.
        fragment.view?.findViewById<EmojiEditText>(R.id.chatInput)?.setText("")
        fragment.dialog?.dismiss()
        if (fragment.isAdded) ToastUtils.getInstance().shortToast(fragment.getString(com.ixdania.contact.R.string.comment_success))
    }

    override fun onFailure(code: Int?, message: String?) {
        // Base handling runs first; the toast is shown in addition.
        super.onFailure(code, message)
        ToastUtils.getInstance().shortToast(fragment.getString(com.ixdania.contact.R.string.comment_failure))
    }
}
