/*
 * Shows conversation search results as one section of a sectioned RecyclerView: a header titled
 * from the chat_record string, one row per conversation, and a footer that opens a fuller search.
 * Each row's avatar and title depend on whether the conversation is a group chat. Its text and
 * date depend on how many messages matched and whether a single matched message is attached. Any
 * query match in the title is highlighted, and so is any match in a single matched message. The
 * conversations list feeds the item count, the binding and the tap handler alike, so all three
 * read whatever list is currently assigned.
 */
package com.evnovik.im.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.activity.ChatActivity
import com.evnovik.im.activity.GroupChatActivity
import com.evnovik.im.activity.SearchChatMessageActivity
import com.evnovik.im.activity.SearchMoreActivity
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.ext.formatUserName
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.loadGroupAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.widget.section.SectionParameters
import com.evnovik.im.common.widget.section.SectionedRecyclerViewAdapter
import com.evnovik.im.common.widget.section.StatelessSection
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.model.ConversationType
import com.evnovik.im.kxt.setColorSpan
import com.evnovik.im.kxt.toMessageDate

/**
 * footerResourceId goes straight into the section parameters. roomId and isCrypto are used only by
 * the footer's click, which forwards them. query drives both highlighting and the screens opened
 * on tap.
 */
class ConversationSection(footerResourceId: Int?, var conversations: List<Conversation>,
                          private val query: String = "",
                          private val sectionedRecyclerViewAdapter: SectionedRecyclerViewAdapter,
                          private val roomId: String? = null,
                          private val isCrypto: Boolean = false) :
    StatelessSection(
        SectionParameters.builder()
            .itemResourceId(R.layout.item_recycler_section_body)
            .headerResourceId(R.layout.item_recycler_section_title)
            .footerResourceId(footerResourceId)
            .build()
    ) {

    /**
     * Also used while binding to tell the last row of the section. Reassigning conversations
     * changes this count at once.
     */
    override fun getContentItemsTotal(): Int {
        return this.conversations.size
    }

    override fun getItemViewHolder(view: View): ItemViewHolder {
        return ItemViewHolder(view)
    }

    override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
        return FooterViewHolder(view)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        super.onBindHeaderViewHolder(holder)
        // The cast assumes a holder made by getHeaderViewHolder; a null or different holder throws
        // here.
        val sectionHeaderHolder = holder as HeaderViewHolder
        sectionHeaderHolder.tvSectionTitle?.let {
            it.text = MyApplication.getInstance().getString(R.string.chat_record)
        }
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemViewHolder = holder as ItemViewHolder
        val conversation = this.conversations[position]

        itemViewHolder.tvSectionTitle?.setBoldText(true)

        // Both branches set the selected state because holders are recycled, so a row that showed
        // an encrypted conversation must be cleared for a plain one.
        if(conversation.isEncrypted) {
            itemViewHolder.ivGroupIcon?.isSelected = true
            itemViewHolder.tvSectionTitle?.isSelected = true
        } else {
            itemViewHolder.ivGroupIcon?.isSelected = false
            itemViewHolder.tvSectionTitle?.isSelected = false
        }
        itemViewHolder.ivCryptoIcon?.isGone = !conversation.isEncrypted
        val title: String?
        val message: CharSequence?
        val timestamp: String
        // Group rows load the group avatar and use the raw name. Other rows load an avatar keyed
        // by roomId and pass the name through formatUserName with that roomId.
        if (conversation.chatType == ConversationType.GROUP_CHAT.value) {
            itemViewHolder.ivSectionAvatar?.loadGroupAvatar(conversation.avatar)
            itemViewHolder.ivGroupIcon?.visibility = View.VISIBLE

            title = conversation.name
        } else {
            itemViewHolder.ivGroupIcon?.visibility = View.GONE
            itemViewHolder.ivSectionAvatar?.loadAvatar(conversation.avatar, conversation.roomId)

            title = conversation.name?.formatUserName(itemViewHolder.itemView.context, conversation.roomId)
        }
        // Three cases. With several hits the text is the count followed by the related_messages
        // string, for example 3 gives "3" plus that string, and the date is blank. With no
        // attached message the conversation's own content and date are shown unhighlighted.
        // Otherwise the single matched message's content is highlighted and its date is shown.
        if (conversation.searchCount > 1) {
            message = conversation.searchCount.toString() + MyApplication.getInstance().getString(R.string.related_messages)
            timestamp = ""
        } else if (conversation.chatMessage == null) {
            message = conversation.content
            timestamp = conversation.timestamp.toMessageDate()
        } else {
            message = conversation.chatMessage!!.content.setColorSpan(query)
            timestamp = conversation.chatMessage!!.timestamp.toMessageDate()
        }
        // A null name leaves the title text null instead of highlighting anything.
        itemViewHolder.tvSectionTitle?.text = title?.setColorSpan(query)
        itemViewHolder.tvSectionContent?.text = message
        itemViewHolder.tvSectionDate?.text = timestamp

        // Reset first so a recycled holder that was last bound as the final row does not keep its
        // wide divider. If the layout has no line view, line2 stays hidden for every row.
        itemViewHolder.line2?.visibility = View.GONE
        // The last item of the section shows the full-width divider instead of the inset one
        if(itemViewHolder.line != null) {
            // With 5 conversations, only position 4 gets this branch.
            if(position == contentItemsTotal - 1) {
                itemViewHolder.line2?.visibility = View.VISIBLE
                itemViewHolder.line?.visibility = View.GONE
            } else {
                itemViewHolder.line?.visibility = View.VISIBLE
            }
        }

    }

    /**
     * Looks the title view up once; it may be null if the layout lacks it.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvSectionTitle: TextView? = null

        init {
            tvSectionTitle = itemView.findViewById(R.id.tvSectionTitle)
        }
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // Passes "conversation" as the result category, together with the query, the room
                // and the encryption flag given to this section.
                SearchMoreActivity.start(itemView.context, query, "conversation", roomId, this@ConversationSection.isCrypto)
            }
        }
    }

    /**
     * Each view is looked up once per holder. Any may be null, which is why binding reaches them
     * only through safe calls.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivSectionAvatar: ImageView? = null
        var ivCryptoIcon: ImageView? = null
        var tvSectionTitle: TextView? = null
        var tvSectionContent: TextView? = null
        var tvSectionDate: TextView? = null
        var ivGroupIcon: ImageView? = null
        var line: View? = null
        var line2: View? = null
        init {
            ivSectionAvatar = itemView.findViewById(R.id.ivAvatar)
            ivCryptoIcon = itemView.findViewById(R.id.ivCryptoIcon)
            tvSectionTitle = itemView.findViewById(R.id.tvSectionTitle)
            ivGroupIcon = itemView.findViewById(R.id.ivGroupIcon)
            tvSectionContent = itemView.findViewById(R.id.tvSectionContent)
            line = itemView.findViewById(R.id.line)
            tvSectionDate = itemView.findViewById(R.id.tvSectionDate)
            line2 = itemView.findViewById(R.id.line2)
            itemView.setOnClickListener { view: View ->

                val position = adapterPosition
                // NO_POSITION is returned while the holder is being removed or not yet laid out;
                // the tap is then ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    // Converts the adapter-wide position into an index within this section. This
                    // relies on conversations still matching the rows that were bound.
                    val index = sectionedRecyclerViewAdapter.getPositionInSection(position)
                    val result = conversations[index]

                    // Several hits open the list of matching messages rather than a chat, whatever
                    // the chat type.
                    if (result.searchCount > 1) {
                        SearchChatMessageActivity.start(view.context, result, query)
                    } else {

                        if (result.chatType == ConversationType.GROUP_CHAT.value) {
                            // The conversation's encryption flag is copied into the group info as
                            // 1 or 0 before the group chat opens.
                            result.groupInfo?.setIsEncryptGroup(if(result.isEncrypted) 1 else 0)
                            if (result.chatMessage != null) {
                                GroupChatActivity.start(
                                    view.context,
                                    result.chatMessage!!,
                                    query,
                                    result.groupInfo)
                            } else {
                                // Without a matched message this path needs groupInfo; a null one
                                // throws here.
                                GroupChatActivity.start(view.context, result.groupInfo!!)
                            }
                        } else {
                            if (result.friendInfo != null) {
                                // Copies the encryption flag onto the friend info so the chat
                                // opens with it. This mutates the object held by the result.
                                result.friendInfo!!.isEncrypted = result.isEncrypted
                                if (result.chatMessage != null) {
                                    ChatActivity.start(view.context, result.chatMessage!!, result.friendInfo)
                                } else {
                                    ChatActivity.start(view.context, result.friendInfo)
                                }
                            } else {
                                // Without friend info the chat is opened by roomId alone, either
                                // positioned at the matched message or through a plain intent.
                                if (result.chatMessage != null) {
                                    ChatActivity.start(
                                        view.context,
                                        result.chatMessage!!,
                                        result.roomId)
                                } else {
                                    // roomId must be non-null here, or the tap throws.
                                    view.context.startActivity(
                                        ChatActivity.initIntent(
                                            view.context,
                                            result.roomId!!))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
