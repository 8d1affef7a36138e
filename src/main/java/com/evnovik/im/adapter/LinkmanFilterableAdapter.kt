/*
 * Shows friends (avatar and display name) in a RecyclerView and narrows them by a typed query.
 * setSuggestList stores the list to search. The filter's performFiltering matches against that
 * list, and publishResults swaps the matches into the adapter's data and redraws. The source must
 * be set before filtering, or every non-empty query yields an empty result.
 */
package com.evnovik.im.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import com.evnovik.im.R
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.database.FriendInfo

class LinkmanFilterableAdapter :
    BaseRecyclerViewAdapter<FriendInfo, LinkmanFilterableAdapter.ViewHolder>(), Filterable {

    /**
     * The full list to search, kept apart from the displayed data because publishResults replaces
     * that data with each set of matches.
     */
    private var suggestionList: List<FriendInfo>? = null

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val filterResults = FilterResults()
                // On a null or empty query, values stays null, so publishResults leaves the
                // current list untouched instead of restoring the full list.
                if (!constraint.isNullOrEmpty()) {
                    val friendInfos = arrayListOf<FriendInfo>()
                    suggestionList?.let { suggestions ->
                        friendInfos.addAll(suggestions.filter {
                            // Name matching ignores case, but the mobile check is a case-sensitive
                            // prefix match on the raw query. Example: query "138" matches mobile
                            // "13800001111" but not "01380000".
                            it.showname.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                    it.showname.toLowerCase().startsWith(constraint.toString().toLowerCase()) ||
                                    it.mobile.startsWith(constraint.toString())
                        })
                    }
                    filterResults.values = friendInfos
                    filterResults.count = friendInfos.size
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                val suggestList = filterResults?.values
                if (suggestList != null) {
                    // The cast relies on performFiltering always storing an ArrayList of
                    // FriendInfo in values.
                    data = suggestList as MutableList<FriendInfo>
                    // Every row is redrawn, since areItemsTheSame and areContentsTheSame play no
                    // part in this call.
                    notifyDataSetChanged()
                }
            }
        }
    }

    fun setSuggestList(list: List<FriendInfo>) {
        this.suggestionList = list
    }

    override fun areContentsTheSame(oldItem: FriendInfo?, newItem: FriendInfo?): Boolean {
        return oldItem?.friend_id == newItem?.friend_id
    }

    override fun areItemsTheSame(oldItem: FriendInfo?, newItem: FriendInfo?): Boolean {
        return oldItem == newItem
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.apply {
            val contact = data[position]
            itemView.apply {
                // Views are looked up again on each bind because the ViewHolder caches none of
                // them.
                val civHead = itemView.findViewById<RoundImageView>(R.id.item_address_civ_head)
                civHead.loadAvatar(contact.avatar)
                val tvName = findViewById<TextView>(R.id.item_address_tv_name)
                tvName.text = contact.showname
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = parent.inflate(R.layout.item_address_list)
        return ViewHolder(itemView)
    }

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView)

}
