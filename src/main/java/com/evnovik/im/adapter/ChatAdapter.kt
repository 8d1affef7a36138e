package com.evnovik.im.adapter

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.EventBusUtils
import com.evnovik.im.common.widget.TimerTextView
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.GroupMember

/**
 * The one-to-one chat's list (ChatActivity): the rows of GroupChatAdapter with the friend as the
 * only other sender, call records (rtc_audio / rtc_video) that call the friend back when tapped,
 * and read receipts / burn-after-reading / timed messages applied to the rows on screen.
 */
class ChatAdapter(context: Activity, private val friendAvatar: String?) : GroupChatAdapter(context) {

    private var chatChildClickListener: OnChildClickListener? = null

    interface OnChildClickListener : GroupChatAdapter.OnChildClickListener {
        /** A call record was tapped; type is "audio" or "video". */
        fun onItemClick(view: View, type: String)
    }

    /** Draws the last-seen header above the first unread message. */
    class LastSeenHeader(adapter: ChatAdapter, messageId: String) : GroupChatAdapter.LastSeenHeader(adapter, messageId)

    fun setOnChildClickListener(onChildClickListener: OnChildClickListener) {
        chatChildClickListener = onChildClickListener
        super.setOnChildClickListener(onChildClickListener)
    }

    /** Every message not sent by me comes from the friend; the name shown is the friend list's. */
    override fun getSenderInfo(userId: String?): GroupMember? {
        return super.getSenderInfo(userId) ?: GroupMember().apply {
            setUserId(userId)
            setShowName("")
            setAvatar(friendAvatar)
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Call records are shown as notice rows (CHAT_SEND_SYSTEM).
        return if (isCallRecord(getItem(position))) 0x0000000d else super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        val message = getItem(position)
        if (getItemViewType(position) == 0x0000000d) {
            // The notice text of a call record calls back; a recycled notice row drops that.
            val notice = holder.itemView.findViewById<View>(R.id.tvSystemNotice)
            if (isCallRecord(message)) {
                notice?.setOnClickListener { view ->
                    chatChildClickListener?.onItemClick(view, if (message.type == "rtc_video") "video" else "audio")
                }
            } else {
                notice?.setOnClickListener(null)
                notice?.isClickable = false
            }
        }
        // A timed message counts down once it is read (expiresStart set); at the end TimerTextView
        // turns it into the expired notice, and its row and its conversation's are drawn again as that.
        val timer = holder.itemView.findViewById<TimerTextView>(R.id.tvTimer) ?: return
        if (message != null && message.fd > 0 && message.expiresStart > 0 && DataUtils.expires(message.expiresStart, message.fd) > 1000) {
            timer.setOnTimerListener { ended ->
                data.indexOf(ended).takeIf { it >= 0 }?.let { data[it] = ended; notifyItemChanged(it) }
                ended.roomid?.let { EventBusUtils.updateConversation(it) }
            }
            timer.startAnimation(message)
        } else {
            timer.visibility = View.GONE
        }
    }

    /**
     * Stops a playing voice clip. With unregister the proximity sensor is let go too (the screen
     * is left); otherwise it stays registered for the next clip.
     */
    fun stopSensor(unregister: Boolean) {
        stopSensor()
        if (!unregister) {
            registerSensor()
        }
    }

    /**
     * The friend has read these messages (MessageDao.handleReadMessage): read ones are refreshed,
     * burn-after-reading ones (ft 2, already deleted from the database) leave the list.
     */
    fun updateExpiringMessages(messages: List<ChatMessage>) {
        for (message in messages) {
            val index = data.indexOfFirst { it.backId == message.backId }
            if (index == -1) {
                continue
            }
            if (message.ft == 2) {
                removeItem(index)
            } else {
                data[index] = message
                notifyItemChanged(index)
            }
        }
    }

    private fun isCallRecord(message: ChatMessage?) = message?.type == "rtc_audio" || message?.type == "rtc_video"
}
