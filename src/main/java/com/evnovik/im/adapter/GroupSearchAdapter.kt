/*
 * Shows group search results in the item_group layout and filters a fixed list of groups against a
 * typed query. getFilter runs the query through DataHelper.isMatch, after lowercasing both sides
 * with the default locale, over the groups in suggestions. It then hands the matches to setData,
 * and onBindViewHolder draws them from getData(). Binding matches GroupListAdapter except that the
 * avatar is passed straight through.
 */
package com.evnovik.im.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.evnovik.im.R
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.ext.loadGroupAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.database.GroupInfo
import java.util.ArrayList
import java.util.Locale

/**
 * suggestions is the full source list searched by the filter; when it is null, every non-empty
 * query yields an empty result list.
 */
class GroupSearchAdapter(var suggestions: ArrayList<GroupInfo>?) : BaseRecyclerViewAdapter<GroupInfo, GroupSearchAdapter.ViewHolder>(),
    Filterable {

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView)

    /**
     * 比较两个对象是否相等
     */
    override fun areItemsTheSame(oldItem: GroupInfo?, newItem: GroupInfo?): Boolean {
        return oldItem == newItem
    }

    /**
     * A new Filter object is built on each call, so it keeps no state between calls beyond reading
     * suggestions.
     */
    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android's Filter calls this on a worker thread, so it only reads suggestions and
             * builds new lists.
             */
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // A null or empty constraint leaves results.values null, and publishResults then
                // keeps the current data unchanged.
                if (constraint != null && constraint.isNotEmpty()) {
                    // The query and each name are lowercased with the same default locale, so the
                    // comparison ignores case.
                    val filterSearch: String = constraint.toString()
                        .lowercase(Locale.getDefault())
                    val tempList = mutableListOf<GroupInfo>()
                    val suggest = mutableListOf<GroupInfo>()


                    suggestions?.let {
                        for (part in it) {
                            // Matches are added in source order; for example, a query of "Dev"
                            // becomes "dev" before it is compared.
                            if (DataHelper.isMatch(part.name.lowercase(Locale.getDefault()), filterSearch)) {
                                suggest.add(part)
                            }
                        }
                    }
                    // The matches are copied into a second list, and that second list is the one
                    // published.
                    suggest.forEach {
                        tempList.add(it)
                    }
                    results.values = tempList
                    // The count is set along with the values so the result is complete, though
                    // publishResults reads only values.
                    results.count = tempList.size
                }
                return results
            }

            /**
             * Android's Filter delivers this on the UI thread, so replacing the adapter data here
             * happens on the UI thread.
             */
            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                if (results?.values != null) {
                    // The cast is unchecked; it holds because performFiltering only ever stores a
                    // MutableList<GroupInfo> in values.
                    setData(results.values as MutableList<GroupInfo>)
                }
            }
        }
    }

    /**
     * 比较两个对象的roomId
     */
    override fun areContentsTheSame(oldItem: GroupInfo?, newItem: GroupInfo?): Boolean {
        return oldItem?.roomId == newItem?.roomId
    }

    /**
     * 创建视图
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_group))
    }

    /**
     * 绑定视图
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.run {
            val groupInfo = getData()[position]
            // The avatar goes to loadGroupAvatar as is, without the null fallback or exception
            // guard used in GroupListAdapter.
            findViewById<RoundImageView>(R.id.ivAvatar).loadGroupAvatar(groupInfo.avatar)
            // For example, "Team" with 5 members shows "Team(5)"; with 0 members only the name, or
            // "" when it is null.
            val name = if (groupInfo.memberCount > 0) {
                "${groupInfo.name}(${groupInfo.memberCount})"
            } else {
                groupInfo.name ?: ""
            }
            // The icon appears only for isEncrypt == 1, and the name's selected state follows the
            // same flag.
            findViewById<ImageView>(R.id.ivCryptoIcon).visibility = if 
                (groupInfo.isEncrypt == 1) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.item_group_tv_name).isSelected = groupInfo.isEncrypt == 1
            findViewById<TextView>(R.id.item_group_tv_name).setBoldText(true)
            findViewById<TextView>(R.id.item_group_tv_name).text = name
        }
    }
}
