/*
 * Shows group members in an indexed list, with title rows and rows showing an avatar and a
 * formatted name, and filters them by a search query. suggestions holds the full member list. The
 * filter matches the lowercased query against each member's pinyin and formatted show name through
 * DataHelper.filter and passes the matches to setDatas. An empty query restores the whole of
 * suggestions.
 */
package com.evnovik.im.adapter

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.kxt.formatShowName
import kotlinx.android.synthetic.main.item_address_list.view.*

class ChooseAtAdapter : IndexableAdapter<GroupMember>(), Filterable {

    // While this is null, performFiltering returns results with null values, so publishResults
    // keeps the current list.
    var suggestions: List<GroupMember>? = null

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val results = FilterResults()
                if (suggestions == null) {
                    return results
                }
                if (!TextUtils.isEmpty(constraint)) {
                    val users = mutableListOf<GroupMember>()
                    suggestions!!.forEach {
                        // Each member offers two search keys: lowercased pinyin and lowercased
                        // formatted show name, or an empty string when formatting yields null.
                        val searchProperty = arrayListOf<String>()
                        val pinyin = it.pinyin.toLowerCase()
                        val showName = formatShowName(it.showName, it.userId)?.toLowerCase() ?: ""
                        val filterSeq = constraint.toString().toLowerCase()
                        searchProperty.add(pinyin)
                        searchProperty.add(showName)
                        if (DataHelper.filter(searchProperty, filterSeq)) {
                            users.add(it)
                        }
                    }
                    results.values = users
                    results.count = users.size
                } else {
                    // An empty query restores the full list rather than clearing it.
                    results.values = suggestions
                    results.count = suggestions?.size ?: 0
                }
                return results
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                if (results.values != null) {
                    // setDatas comes from IndexableAdapter and rebuilds the indexed rows from the
                    // new list.
                    setDatas(results.values as List<GroupMember>)
                }
            }
        }
    }

    override fun onCreateTitleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_nation_code_header))
    }

    override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_address_list))
    }

    // The header text is set only when the inflated root is a TextView; otherwise the row is left
    // unchanged.
    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder, indexTitle: String) {
        (holder.itemView as? TextView)?.text = indexTitle
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, entity: GroupMember) {
        holder.itemView.apply {
            item_address_civ_head.loadAvatar(entity.avatar)
            // A null showName leaves the name view with null text instead of calling
            // formatShowName.
            item_address_tv_name.text = entity.showName?.let { formatShowName(it, entity.userId) }
        }
    }

    // Title and content rows share this plain holder; binding works directly on itemView.
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
