/*
 * Binds recent conversations into horizontal rows that show an avatar, an optional crypto marker
 * and a name. The file-assistant conversation gets a fixed label and avatar in place of its own.
 * Items count as the same by full equality, and their contents count as the same when roomId
 * matches.
 */
package com.evnovik.im.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.evnovik.im.R
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.loadGroupAvatar
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.model.ConversationType
import kotlinx.android.synthetic.main.item_recycle_horizontal.view.*

class SelectRecentContactAdapter(private var mContext: Context) : BaseRecyclerViewAdapter<Conversation, SelectRecentContactAdapter.ViewHolder>() {

    inner class ViewHolder constructor(itemView: View) : BaseRecyclerViewAdapter<Conversation, ViewHolder>.BaseViewHolder(itemView)

    override fun areItemsTheSame(oldItem: Conversation?, newItem: Conversation?): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: Conversation?, newItem: Conversation?): Boolean {
        // Only roomId is compared here, so two rows with the same roomId but other differing
        // fields count as unchanged.
        return oldItem?.roomId == newItem?.roomId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_recycle_horizontal))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        holder.itemView?.let {
            // Only the literal chatType "single" loads a personal avatar; every other type,
            // including the file assistant, first loads a group avatar.
            if (item.chatType == "single") {
                it.findViewById<RoundImageView>(R.id.item_horizontal_head).loadAvatar(item.avatar)
            } else {
                it.findViewById<RoundImageView>(R.id.item_horizontal_head).loadGroupAvatar(item.avatar)
            }
            it.ivCryptoIcon.visibility = if (!item.isEncrypted()) View.GONE else View.VISIBLE
            it.item_horizontal_name.text = item.name
            // This check runs after the name and avatar are set, so for file-assistant rows it
            // overwrites both with the mine_computer string and the small file-assistant avatar
            // from Theme.
            if (item.chatType == ConversationType.FILE_ASSISTANT.value) {
                it.item_horizontal_name.text = mContext.getString(R.string.mine_computer)
                it.findViewById<RoundImageView>(R.id.item_horizontal_head).loadAvatar(Theme.getFileAssistantSmall())
            }
        }
    }

}
