/*
 * Binds search results of mixed type (conversations, friends and groups) into one list of rows
 * built from a single section-body layout, and routes each tap to a listener chosen by the row's
 * runtime type. onBindViewHolder branches on the item's class. It fills the title, content, date,
 * avatar and the group and crypto icons, and passes title and content text through setColorSpan
 * with the query given at construction. One layout serves all three types and holders are reused,
 * so each branch sets the visibility of the icons it uses. Until a listener is set, taps do
 * nothing.
 */
package com.evnovik.im.adapter

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.application.MyApplication
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.common.ext.formatUserName
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.loadGroupAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.kxt.setColorSpan
import com.evnovik.im.kxt.toMessageDate
import kotlinx.android.synthetic.main.item_recycler_section_body.view.*

class SearchMoreAdapter(private val query: String) : BaseRecyclerViewAdapter<Any, SearchMoreAdapter.ViewHolder>() {

    // Null until setOnItemModelClickListener is called; each dispatch uses a safe call, so clicks
    // are dropped while it is null.
    private var onItemModelClickListener: OnItemModelClickListener? = null

    fun setOnItemModelClickListener(onItemModelClickListener: OnItemModelClickListener) {
        this.onItemModelClickListener = onItemModelClickListener
    }

    // Each holder installs one click listener when it is created; the listener reads the position
    // at tap time, so a reused holder reports the row it currently shows.
    inner class ViewHolder constructor(itemView: View) : BaseRecyclerViewAdapter<Any, SearchMoreAdapter.ViewHolder>.BaseViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION means the holder has no adapter position, for example while its row
                // is being removed, so indexing data would be invalid.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // An item that is not a FriendInfo, GroupInfo or Conversation falls through
                    // the whole chain and triggers no callback.
                    val t = data[position]
                    if (t is FriendInfo) {
                        onItemModelClickListener?.onFriendModel(t)
                    } else if (t is GroupInfo) {
                        onItemModelClickListener?.onGroupModel(t)
                    } else if (t is Conversation) {
                        onItemModelClickListener?.onConversationModel(t)
                    }
                }
            }

        }
    }

    // Both callbacks rely on plain equality, so whether a changed row counts as the same item
    // depends on the equals of each model class.
    override fun areItemsTheSame(oldItem: Any?, newItem: Any?): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: Any?, newItem: Any?): Boolean {
        return oldItem == newItem
    }

    // viewType is ignored because all three item types share item_recycler_section_body.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_recycler_section_body))
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.let { view ->
            when (val item = data[position]) {
                is Conversation -> {
                    view.tvSectionTitle.setBoldText(true)
                    // 设置单聊或群聊名称
                    if (item.isEncrypted()) {
                        view.ivGroupIcon.isSelected = true
                        view.tvSectionTitle.isSelected = true
                    } else {
                        view.ivGroupIcon.isSelected = false
                        view.tvSectionTitle.isSelected = false
                    }
                    view.ivCryptoIcon.visibility = if (!item.isEncrypted()) View.GONE else View.VISIBLE
                    var conversationTitle: String? = null
                    // Group chats show the group marker and the raw name; any other chatType is
                    // handled as one-to-one, with the name passed through formatUserName together
                    // with roomId.
                    if (item.chatType == ConversationType.GROUP_CHAT.value) {
                        view.ivGroupIcon.visibility = View.VISIBLE
                        view.ivAvatar.loadGroupAvatar(item.avatar)
                        conversationTitle = item.name
                    } else {
                        view.ivGroupIcon.visibility = View.GONE
                        view.ivAvatar?.loadAvatar(item.avatar, item.roomId)
                        conversationTitle = item.name?.let {
                            formatUserName(it, view.context, item.roomId)
                        }
                    }
                    // The branches below are checked in a fixed order. For example, searchCount 3
                    // shows "3" followed by related_messages and an empty date. Otherwise an
                    // attached chatMessage supplies the date and content, and the conversation's
                    // own timestamp and content are the last fallback.
                    val conversationDate: String?
                    val conversationDesc: String?
                    // 判断是否是相关消息
                    if (item.searchCount > 1) {
                        conversationDesc = "${item.searchCount}${MyApplication.getInstance().getString(R.string.related_messages)}"
                        conversationDate = ""
                    } else if (item.chatMessage == null) {
                        // 设置会话内容
                        conversationDate = item.timestamp.toMessageDate()
                        conversationDesc = item.content
                    } else {
                        // 设置会话内容
                        conversationDate = (item.chatMessage as ChatMessage).timestamp.toMessageDate()
                        conversationDesc = (item.chatMessage as ChatMessage).content

                    }
                    // A null title or description sets the view text to null rather than to an
                    // empty span.
                    view.tvSectionTitle?.text = conversationTitle?.let {
                        it.setColorSpan(query)
                    }
                    view.tvSectionContent?.visibility = View.VISIBLE
                    view.tvSectionContent?.text = conversationDesc?.setColorSpan(query)
                    view.tvSectionDate?.text = conversationDate
                }
                is FriendInfo -> {
                    // Friend rows show the display name and the mobile number. The date is cleared
                    // because the holder may earlier have shown a conversation with a date.
                    view.ivAvatar.loadAvatar(item.avatar)
                    view.tvSectionTitle.setBoldText(true)
                    view.tvSectionTitle.text = item.showname.setColorSpan(query)
                    view.tvSectionContent.text = item.mobile.setColorSpan(query)
                    view.tvSectionContent.visibility = View.VISIBLE
                    view.tvSectionTitle.isSelected = false
                    view.ivGroupIcon.visibility = View.GONE
                    view.ivCryptoIcon.visibility = View.GONE
                    view.tvSectionDate?.text = ""
                }
                is GroupInfo -> {
                    view.ivAvatar.loadGroupAvatar(item.avatar)
                    val groupName = item.name
                    view.ivGroupIcon.visibility = View.VISIBLE

                    view.tvSectionTitle.setBoldText(true)

                    // isEncrypt is an integer flag; only the value 1 selects the encrypted style
                    // and shows the crypto icon, and any other value gives the plain style.
                    if (item.isEncrypt == 1) {
                        view.ivGroupIcon.isSelected = true
                        view.tvSectionTitle.isSelected = true
                    } else {
                        view.ivGroupIcon.isSelected = false
                        view.tvSectionTitle.isSelected = false
                    }

                    view.ivCryptoIcon.visibility = if (item.isEncrypt == 1) View.VISIBLE else View.GONE
                    view.tvSectionTitle.text = groupName.setColorSpan(query)
                    // 设置相关群成员
                    if (item.groupMembers != null && item.groupMembers!!.size > 0) {
                        view.tvSectionContent?.visibility = View.VISIBLE
                        val groupMember = item.groupMembers!![0]
                        val desc = view.context.getString(R.string.contain) + "${groupMember.name}"
                        view.tvSectionContent?.text = desc.setColorSpan(query)
                    } else {
                        view.tvSectionContent?.visibility = View.GONE
                    }
                }
            }
        }
    }

    // Receives the tapped model, with one method for each item type the adapter binds.
    interface OnItemModelClickListener {
        fun onFriendModel(friendInfo: FriendInfo)

        fun onGroupModel(groupInfo: GroupInfo)

        fun onConversationModel(conversation: Conversation)
    }
}
