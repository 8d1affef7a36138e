/*
 * Defines one section of a SectionedRecyclerViewAdapter that lists matching groups under a "group
 * chat" header, with an optional footer. The host adapter asks getContentItemsTotal for the row
 * count, then calls the bind methods with positions inside this section, which index directly into
 * groups. Each row passes its title and first member name through setColorSpan together with
 * query. Item clicks are converted back to in-section positions before they reach the listener,
 * and clicking the footer opens SearchMoreActivity for the same query.
 */
package com.evnovik.im.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.activity.SearchMoreActivity
import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.ext.loadGroupAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.listener.OnItemClickListener
import com.evnovik.im.common.widget.section.SectionParameters
import com.evnovik.im.common.widget.section.SectionedRecyclerViewAdapter
import com.evnovik.im.common.widget.section.StatelessSection
import com.evnovik.im.core.database.GroupInfo
import com.evnovik.im.kxt.setColorSpan

/**
 * footerResId may be null, which onBindItemViewHolder treats as "no footer" when it chooses
 * divider lines; query feeds both the text styling and the footer's search.
 */
class GroupSection(
    private val footerResId: Int?,
    var groups: List<GroupInfo>,
    private val query: String = "",
    private val sectionedRecyclerViewAdapter: SectionedRecyclerViewAdapter,
    private val onItemClickListener: OnItemClickListener,
    private val isCrypto: Boolean = false
) : StatelessSection(
    SectionParameters.builder()
        .headerResourceId(R.layout.item_recycler_section_title)
        .itemResourceId(R.layout.item_recycler_section_body)
        .footerResourceId(footerResId)
        .build()
) {


    /**
     * The host adapter uses this count to size the section, so groups must not change without the
     * adapter being notified.
     */
    override fun getContentItemsTotal(): Int {
        return groups.size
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
        // The header title is always the fixed group_chat string, whatever the content.
        headerViewHolder.tvSectionTitle?.text = MyApplication.getInstance().getString(R.string.group_chat)
    }

    override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val itemViewHolder = holder as ItemViewHolder
        // position is relative to this section, so it indexes groups directly.
        val item = groups[position]
        itemViewHolder.ivSectionAvatar?.loadGroupAvatar(item.avatar)
        val title = item.name
        itemViewHolder.tvSectionTitle?.setBoldText(true)
        itemViewHolder.ivGroupIcon?.visibility = View.VISIBLE
        itemViewHolder.ivGroupIcon?.isSelected = item.isEncrypt == 1
        // The crypto icon is gone unless isEncrypt is exactly 1, while the group icon is always
        // visible and only its selected state changes.
        itemViewHolder.ivCryptoIcon?.isGone = item.isEncrypt != 1
        itemViewHolder.tvSectionTitle?.isSelected = item.isEncrypt == 1
        itemViewHolder.tvSectionTitle?.text = title.setColorSpan(query)
        // Only the first group member is shown as "contain" text plus that member's name; with no
        // members the content line is hidden.
        if (item.groupMembers != null && item.groupMembers.size > 0) {
            itemViewHolder.tvSectionContent?.visibility = View.VISIBLE
            val member = item.groupMembers[0]
            val containText = "${MyApplication.getInstance().getString(R.string.contain)}${member.name}"
            itemViewHolder.tvSectionContent?.text = containText.setColorSpan(query)
        } else {
            itemViewHolder.tvSectionContent?.visibility = View.GONE
        }
        // line2 is reset to GONE on every bind because holders are recycled, and only the last row
        // may turn it back on below.
        itemViewHolder.line2?.visibility = View.GONE
        // 最后一项隐藏分割线，没有底部时显示line2
        itemViewHolder.line?.visibility = if (position == contentItemsTotal - 1) {
            itemViewHolder.line2?.visibility = if (footerResId != null) {
                View.GONE
            } else {
                View.VISIBLE
            }
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    override fun getItemViewHolder(view: View): ItemViewHolder {
        return ItemViewHolder(view)
    }


    /**
     * Each view is looked up once when the holder is created, and recycled holders reuse these
     * references on every bind.
     */
    inner class ItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ivSectionAvatar: ImageView? = null
        var ivCryptoIcon: ImageView? = null
        var ivGroupIcon: ImageView? = null
        var tvSectionTitle: TextView? = null
        var tvSectionContent: TextView? = null
        var line: View? = null
        var line2: View? = null

        init {
            ivSectionAvatar = itemView.findViewById(R.id.ivAvatar)
            ivCryptoIcon = itemView.findViewById(R.id.ivCryptoIcon)
            ivGroupIcon = itemView.findViewById(R.id.ivGroupIcon)
            tvSectionTitle = itemView.findViewById(R.id.tvSectionTitle)
            tvSectionContent = itemView.findViewById(R.id.tvSectionContent)
            line = itemView.findViewById(R.id.line)
            line2 = itemView.findViewById(R.id.line2)
            if (onItemClickListener != null) {
                itemView.setOnClickListener {
                    // The position is read at click time, and NO_POSITION is skipped because it
                    // appears while the row is being removed or laid out.
                    val adapterPosition = adapterPosition
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // The host adapter converts the global position into an index within this
                        // section, so the listener receives an index into groups.
                        val pos = sectionedRecyclerViewAdapter.getPositionInSection(adapterPosition)
                        onItemClickListener.onItemClick(itemView, pos)
                    }
                }
            }
        }
    }

    /**
     * The header holder keeps only the title view that onBindHeaderViewHolder fills.
     */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var tvSectionTitle: TextView? = itemView.findViewById(R.id.tvSectionTitle)
    }

    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // The footer opens SearchMoreActivity with the same query, the "group" type and
                // the isCrypto flag given to this section.
                SearchMoreActivity.start(itemView.context, query, "group", isCrypto = isCrypto)
            }
        }
    }
}
