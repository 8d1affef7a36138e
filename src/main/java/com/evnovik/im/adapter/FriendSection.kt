/*
 * Renders one section of a sectioned search-results list showing matching friends, with a fixed
 * "contact" header, one row per friend and an optional footer. Each row highlights the search
 * query in the friend's display name and mobile number. Item taps are turned into positions within
 * this section before reaching the listener, and tapping the footer opens a screen that shows more
 * friend results for the same query.
 */
package com.evnovik.im.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.activity.SearchMoreActivity
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.ext.formatUserName
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.listener.OnItemClickListener
import com.evnovik.im.common.widget.section.SectionParameters
import com.evnovik.im.common.widget.section.SectionedRecyclerViewAdapter
import com.evnovik.im.common.widget.section.StatelessSection
import com.evnovik.im.core.database.FriendInfo
import com.evnovik.im.kxt.setColorSpan

/**
 * A null footerResId builds a section without a footer, and this changes how the last row's
 * dividers are shown.
 */
class FriendSection(
    private val footerResId: Int?,
    var friends: List<FriendInfo>,
    private val query: String = "",
    private val sectionedRecyclerViewAdapter: SectionedRecyclerViewAdapter,
    private val onItemClickListener: OnItemClickListener,
) : StatelessSection(
    SectionParameters.builder()
        .headerResourceId(R.layout.item_recycler_section_title)
        .itemResourceId(R.layout.item_recycler_section_body)
        .footerResourceId(footerResId)
        .build()
) {

    override fun getContentItemsTotal(): Int {
        return friends.size
    }

    override fun getFooterViewHolder(view: View): RecyclerView.ViewHolder {
        return FooterViewHolder(view)
    }

    override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
        return HeaderViewHolder(view)
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?) {
        super.onBindHeaderViewHolder(holder)
        val headerViewHolder = holder as HeaderViewHolder
        // The header text is always the same string and does not depend on the query or the number
        // of friends.
        headerViewHolder.tvSectionTitle?.text = MyApplication.getInstance().getString(R.string.contact)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemHolder = holder as ItemViewHolder
        val user = friends[position]

        itemHolder.ivSectionAvatar?.loadAvatar(user.avatar, user.roomId)

        itemHolder.tvSectionTitle?.setBoldText(true)
        // The name is formatted for the friend's room before the query is highlighted, so the
        // highlight is applied to the text that is shown.
        itemHolder.tvSectionTitle?.text = user.showname?.formatUserName(itemHolder.itemView.context, user.roomId)?.setColorSpan(query)

        itemHolder.tvSectionContent?.text = user.mobile?.setColorSpan(query)

        val size = getContentItemsTotal()
        // line2 is hidden by default and can only reappear on the last row below.
        itemHolder.line2?.visibility = View.GONE
        //底部导航不分割线
        itemHolder.line?.apply {
            // On the last row the normal divider is hidden, and line2 appears only when there is
            // no footer. For example, with 3 friends and no footer, row 2 shows line2, while with
            // a footer row 2 shows neither divider.
            visibility = if (position == size - 1) {
                itemHolder.line2?.visibility = if (footerResId != null) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

    override fun getItemViewHolder(view: View): ItemViewHolder {
        return ItemViewHolder(view)
    }

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvSectionTitle: TextView? = itemView.findViewById(R.id.tvSectionTitle)
    }

    inner class ItemViewHolder(b: View) : RecyclerView.ViewHolder(b) {
        var ivSectionAvatar: ImageView? = b.findViewById(com.evnovik.im.base.R.id.ivAvatar)
        var tvSectionTitle: TextView? = b.findViewById(R.id.tvSectionTitle)
        var tvSectionContent: TextView? = b.findViewById(R.id.tvSectionContent)
        var line: View? = b.findViewById(R.id.line)
        var line2: View? = b.findViewById(R.id.line2)

        init {
            if (onItemClickListener != null) {
                b.setOnClickListener {
                    val position  = adapterPosition
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // The absolute adapter position covers every section, so it is converted
                        // to this section's index before the listener gets it. That index is the
                        // one that matches the friends list.
                        val relativePosition = sectionedRecyclerViewAdapter.getPositionInSection(position)
                        onItemClickListener.onItemClick(b, relativePosition)
                    }
                }
            }
        }
    }

    inner class FooterViewHolder(b: View) : RecyclerView.ViewHolder(b) {
        init {
            b.setOnClickListener {
                // Passes the current query and the "friend" type, so the next screen can continue
                // this same search.
                SearchMoreActivity.start(b.context, query,"friend")
            }
        }
    }
}
