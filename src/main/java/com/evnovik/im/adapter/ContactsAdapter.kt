/*
 * Binds contact rows and index-title rows for an indexed contact list, and filters contacts by
 * search text. Each filter pass reads suggestList rather than the rows on screen, and
 * publishResults passes the matches to setDatas, so suggestList has to hold the full list before
 * filtering starts. When isNewCallsActivity is true, bound rows show voice and video icons, and
 * taps on them go to the listener set through setOnItemChildClickListener.
 */
package com.evnovik.im.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.evnovik.im.R
import com.evnovik.im.common.ext.formatUserName
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.utils.StringUtils
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.core.database.FriendInfo

import java.util.Locale

class ContactsAdapter : IndexableAdapter<FriendInfo>(), Filterable {

    /**
     * Read at bind time, so rows only pick up a change when they are bound again.
     */
    var isNewCallsActivity = false

    /**
     * Source for every filter pass; the filter reads it again on each query and does not change
     * it.
     */
    var suggestList: List<FriendInfo>? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * Null until a listener is set; taps on the icons before then do nothing because of the safe
     * call.
     */
    private var onItemChildClickListener: OnItemChildClickListener? = null

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, indexTitle: String?) {
        holder.itemView.findViewById<TextView>(R.id.tvIndex).text = indexTitle
    }

    override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_recycler_contact))
    }

    override fun onCreateTitleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_recycler_contact_index))
    }

    override fun onBindContentViewHolder(
        holder: RecyclerView.ViewHolder,
        entity: FriendInfo?
    ) {
        // A null entity leaves the row exactly as it was inflated.
        with(holder) {
            if (entity != null) {
                itemView.findViewById<RoundImageView>(R.id.ivAvatar)
                    .loadAvatar(entity.avatar, entity.roomId)
                // The name is first run through formatUserName with the room id, then passed to
                // dealEllipsisStr with a limit of 12.
                itemView.findViewById<TextView>(R.id.tvContactName).text = StringUtils.dealEllipsisStr(
                    entity.showname?.formatUserName(itemView.context, entity.roomId), 12
                )

                if (isNewCallsActivity) {
                    itemView.findViewById<TextView>(R.id.tvContactName).setBoldText(true)
                    itemView.findViewById<ImageView>(R.id.iv_voice).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.iv_video).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.iv_voice).isClickable = true
                    itemView.findViewById<ImageView>(R.id.iv_video).isClickable = true

                    // Both icons report through the same callback, so the listener must tell voice
                    // from video by the view it receives. The listener is looked up at tap time,
                    // so one set after binding still gets the taps.
                    itemView.findViewById<ImageView>(R.id.iv_video).setOnClickListener {
                        onItemChildClickListener?.onItemClick(it, entity)
                    }

                    itemView.findViewById<ImageView>(R.id.iv_voice).setOnClickListener {
                        onItemChildClickListener?.onItemClick(it, entity)
                    }
                }
            }
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // A null or empty query skips matching and hands back the whole suggestList.
                if (!constraint.isNullOrEmpty()) {
                    // Lowercased with the default locale, so the query "ANN" matches the name
                    // "Anna". The mobile number is compared against this same lowercased text
                    // without being lowercased itself.
                    val searchString = constraint.toString().lowercase(Locale.getDefault())
                    val contactList: MutableList<FriendInfo?> = ArrayList()
                    // Matches the lowercased display name or the raw mobile number against the query
                    val filtered = suggestList?.filter {
                        it.showname.lowercase(Locale.getDefault()).contains(searchString) || it.showname.lowercase(Locale.getDefault()).startsWith(searchString) || it.showname.lowercase(Locale.getDefault()).endsWith(searchString)
                                || it.mobile.contains(searchString) || it.mobile.startsWith(searchString) || it.mobile.endsWith(searchString)
                    }
                    // If suggestList is null, filtered is null and the result is an empty list
                    // rather than null.
                    if (filtered != null) {
                        for (i in filtered.indices) {
                            contactList.add(filtered[i])
                        }
                    }
                    results.count = contactList.size
                    results.values = contactList
                } else {
                    results.count = suggestList?.size ?: 0
                    results.values = suggestList
                }
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Values are null only for an empty query with no suggestList, and then the shown
                // rows stay unchanged. An empty match list still replaces them, which clears the
                // list.
                if (results?.values != null) {
                    setDatas(results.values as MutableList<FriendInfo>)
                }
            }
        }
    }

    /**
     * Implemented by the screen to receive taps on a row's voice or video icon, with the tapped
     * view and its contact.
     */
    interface OnItemChildClickListener {
        fun onItemClick(view: View, friendInfo: FriendInfo)
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    fun setOnItemChildClickListener(onItemChildClickListener: (OnItemChildClickListener)) {
        this.onItemChildClickListener = onItemChildClickListener
    }
}
