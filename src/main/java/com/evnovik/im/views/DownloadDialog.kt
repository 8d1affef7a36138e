/*
 * Listens on the default EventBus from onCreate to onDestroy and reacts only to MessageEvents
 * whose chatMessage has the same messageId as the message in its arguments. Progress events move
 * the bar and the percentage text, while completion and failure close the dialog. The view is
 * built in code, and newInstance is what fills the arguments with the message and the forward
 * flag.
 */
package com.evnovik.im.views

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.evnovik.im.activity.ForwardLinkActivity
import com.evnovik.im.common.utils.ToastUtils
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.model.MessageEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Waits for the file of a message that is still downloading: shows its progress, and once the file
 * is there closes (and, for a forward, opens the forward screen with the message). A failed
 * download closes it with the error.
 */
class DownloadDialog : DialogFragment() {
    private var message: ChatMessage? = null
    private var isForward = false
    private var progressBar: ProgressBar? = null
    private var tvProgress: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when no message argument was set, and onMessageEvent then ignores every event.
        message = arguments?.getSerializable(MESSAGE) as ChatMessage?
        isForward = arguments?.getBoolean(IS_FORWARD) ?: false
        // Registered until onDestroy, so events still arrive while the dialog is stopped or hidden
        // behind another screen.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // 24 dp in pixels, for example 72 px at density 3.
        val padding = (24 * resources.displayMetrics.density).toInt()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            // The horizontal style gives a determinate bar, and max 100 lets the event's progress
            // be used directly as a percentage.
            progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
            tvProgress = TextView(context).apply { text = "0%" }
            addView(progressBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(tvProgress)
        }
    }

    /**
     * MAIN delivers on the main thread, so the views can be updated even when the event is posted
     * from a download thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: MessageEvent) {
        val current = message ?: return
        val eventMessage = event.chatMessage ?: return
        // Other downloads post the same behaviours, and matching on messageId keeps their progress
        // out of this dialog.
        if (eventMessage.messageId != current.messageId) return
        when (event.behavior) {
            "download_progress" -> {
                progressBar?.progress = event.progress
                tvProgress?.text = "${event.progress}%"
            }
            "download_complete" -> {
                // Passes on the message object carried by the event, not the one read from the
                // arguments.
                if (isForward) ForwardLinkActivity.start(requireContext(), eventMessage)
                // dismissAllowingStateLoss does not throw when the event arrives after the host
                // has saved its state, whereas dismiss would.
                dismissAllowingStateLoss()
            }
            "download_fail" -> {
                ToastUtils.getInstance().shortToast(event.content)
                dismissAllowingStateLoss()
            }
        }
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    companion object {
        private const val MESSAGE = "message"
        private const val TAG = "tag"
        private const val IS_FORWARD = "is_forward"

        fun newInstance(message: ChatMessage, tag: String, isForward: Boolean): DownloadDialog =
            DownloadDialog().apply {
                arguments = Bundle().apply {
                    putSerializable(MESSAGE, message)
                    putString(TAG, tag)
                    putBoolean(IS_FORWARD, isForward)
                }
            }
    }
}
