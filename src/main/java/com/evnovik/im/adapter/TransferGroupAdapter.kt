/*
 * Shows group members as rows with an avatar and a name, and narrows them by a typed query.
 * Callers set suggestionList as the full set of candidates. getFilter builds a Filter that picks
 * members from that list on a background thread and passes the result to setData, replacing the
 * shown data. suggestionList stays the source for each later query, and onBindViewHolder reads
 * rows from getData.
 */
package com.evnovik.im.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import com.evnovik.im.R
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.kxt.formatShowName

import java.util.Locale

class TransferGroupAdapter : BaseRecyclerViewAdapter<GroupMember, TransferGroupAdapter.ViewHolder>(), Filterable {

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView)

    /**
     * Unfiltered source read by every filter pass. While it is null, an empty query leaves the
     * shown rows unchanged and a non-empty query clears them.
     */
    var suggestionList: List<GroupMember>? = null

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // A null or empty query returns suggestionList itself, restoring the whole list.
                if (constraint == null || constraint.isEmpty()) {
                    results.values = suggestionList
                    results.count = suggestionList?.size ?: 0
                } else {
                    val filtered = mutableListOf<GroupMember>()
                    val contains = constraint.toString().lowercase(Locale.getDefault())
                    suggestionList?.let {
                        for (groupMember in it) {
                            // Matching uses the same formatted name the row shows, lowercased with
                            // the default locale. A null name becomes empty and so matches no
                            // non-empty query. Example: query "An" becomes "an" and "Joanna"
                            // becomes "joanna", which contains it, so that member is kept.
                            val lower = groupMember.showName.formatShowName(groupMember.userId)?.lowercase(Locale.getDefault()) ?: ""
                            if (lower.contains(contains) || lower.startsWith(contains) || lower.endsWith(contains)) {
                                filtered.add(groupMember)
                            }
                        }
                    }
                    results.values = filtered
                    results.count = filtered.size
                }
                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // Null values occur only when suggestionList is null and the query is empty, and
                // then the current data is kept.
                if (results?.values != null) {
                    setData(results.values as MutableList<GroupMember>)
                }
            }
        }
    }

    override fun areItemsTheSame(oldItem: GroupMember?, newItem: GroupMember?): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: GroupMember?, newItem: GroupMember?): Boolean {
        return oldItem?.userId == newItem?.userId
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemView = holder.itemView
        val groupMember = this.getData()[position]
        itemView.findViewById<RoundImageView>(R.id.ivAvatar).loadAvatar(groupMember.avatar)
        itemView.findViewById<TextView>(R.id.tvName).text = groupMember.showName?.formatShowName(groupMember.userId)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_recycler_transfer_group))
    }
}
