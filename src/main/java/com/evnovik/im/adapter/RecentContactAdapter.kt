/*
 * Lists conversations with a checkbox each so the user can pick several, storing the choice in
 * each Conversation's isSelect flag. convert only paints the current state. The holder's click and
 * touch handlers flip the flag, update the checkbox directly and tell an optional
 * OnUpdateCountListener which position changed. Any counting of the selection is left to that
 * listener.
 */
package com.evnovik.im.adapter

import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.R
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.loadGroupAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.utils.CryptoToggle
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.model.ConversationType

class RecentContactAdapter(private val selectRecentContactAdapter: SelectRecentContactAdapter) :
    BaseQuickAdapter<Conversation, RecentContactAdapter.ViewHolder>
        (R.layout.item_invitefriend) {
    private var onUpdateCountListener: OnUpdateCountListener? = null
    fun setOnUpdateCountListener(onUpdateCountListener: OnUpdateCountListener) {
        this.onUpdateCountListener = onUpdateCountListener
    }

    override fun convert(helper: ViewHolder, item: Conversation) {
        val itemView = helper.itemView
        // A "single" chat gets a personal avatar and every other type a group avatar. The
        // file-assistant check further down runs afterwards and overwrites both the avatar and the
        // name.
        if (item.chatType == "single")
            itemView.findViewById<RoundImageView>(R.id.ivAvatar).loadAvatar(item.avatar)
        else
            itemView.findViewById<RoundImageView>(R.id.ivAvatar).loadGroupAvatar(item.avatar)

        itemView.findViewById<ImageView>(R.id.ivCryptoIcon2).visibility = if (item.isEncrypted) View.VISIBLE else View.GONE

        itemView.findViewById<TextView>(R.id.tvContactName).setBoldText(true)
        itemView.findViewById<TextView>(R.id.tvContactName).text = item.name
        itemView.findViewById<CheckBox>(R.id.cbToggle).isChecked = item.isSelect
        // A conversation whose isEnable is true is shown disabled. A disabled row view does not
        // fire its click listener, and a disabled CheckBox does not pass touches to its touch
        // listener, so such rows cannot be toggled.
        itemView.findViewById<CheckBox>(R.id.cbToggle).isEnabled = !item.isEnable
        itemView.isEnabled = !item.isEnable

        if (item.chatType == ConversationType.FILE_ASSISTANT.value){
            itemView.findViewById<TextView>(R.id.tvContactName).text = itemView.context.getString(R.string.mine_computer)
            itemView.findViewById<RoundImageView>(R.id.ivAvatar).loadAvatar(Theme.fileAssistantSmall)
        }
    }

    private fun select():Boolean{
        return false
    }


    interface OnUpdateCountListener {
        fun onUpdateCount(position: Int)
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView) {
        init {
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    sendEvent(itemView)
                }
            })
            // Returning true consumes every touch, so the CheckBox never toggles itself. The state
            // changes only in sendEvent on finger-up, which keeps the box and the isSelect flag in
            // step.
            itemView.findViewById<CheckBox>(R.id.cbToggle).setOnTouchListener(object : View.OnTouchListener{
                override fun onTouch(view: View?, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_UP){
                        sendEvent(itemView)
                    }
                    return true
                }
            })

        }

        private fun sendEvent(view: View) {
            // The position is read when the event happens rather than captured at bind time,
            // because rows can move after binding.
            val position = adapterPosition
            // NO_POSITION means the holder is not bound to a current position, e.g. the item was removed.
            if (position != RecyclerView.NO_POSITION) {
                val conversation = data[position]
                if (select()){
                    if (!conversation.isSelect) return
                }

                // When CryptoToggle.isContinues returns true for this conversation's encryption
                // flag, the tap is dropped and nothing changes.
                if (CryptoToggle.isContinues(conversation.isEncrypted)) return

                // The model flag and the checkbox are changed here without notifying the adapter,
                // so the row is not rebound. The listener receives the position after the change.
                conversation.isSelect = !conversation.isSelect
                view.findViewById<CheckBox>(R.id.cbToggle).isChecked = conversation.isSelect
                if (null != onUpdateCountListener) onUpdateCountListener!!.onUpdateCount(adapterPosition)
            }
        }
    }

    var selectSize = 0
}
