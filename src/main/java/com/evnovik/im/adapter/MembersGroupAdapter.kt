/*
 * Lists group members, each with a checkbox, so that up to five can be picked, and narrows the
 * list by a name query. suggestList holds the full member set. The filter matches formatted
 * display names against it, an empty query restores the full set, and results are installed with
 * replaceData. Taps on a row or its checkbox go through ViewHolder.sendEvent, which flips isSelect
 * on the member object, updates the checkbox and reports to the OnUpdateCountListener. Filtered
 * lists hold the same member objects as suggestList, so selections persist across queries.
 */
package com.evnovik.im.adapter

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.R
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.ext.toast
import com.evnovik.im.common.listener.OnUpdateCountListener
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.kxt.formatShowName

/**
 * Group chat room contact list adapter
 */
class MembersGroupAdapter(
    layoutResId: Int = R.layout.item_recycler_crypto_friend
) : BaseQuickAdapter<GroupMember, MembersGroupAdapter.ViewHolder>(layoutResId), Filterable {

    /**
     * The full member set, searched by the filter and used for the selection limit, so that limit
     * also counts members hidden by the current query.
     */
    var suggestList: ArrayList<GroupMember>? = null
    private var onUpdateCountListener: OnUpdateCountListener? = null

    override fun getFilter(): Filter {
        return object : Filter() {
            @SuppressLint("DefaultLocale")
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val filterResults = FilterResults()
                if (!constraint.isNullOrEmpty()) {
                    val queryStr = constraint.toString()
                    // Both the query and each formatted name are lowercased, which makes the match
                    // case-insensitive.
                    val searchStr = queryStr.toLowerCase()
                    val friendInfos = mutableListOf<GroupMember>()
                    suggestList?.let { suggestions ->
                        val search = suggestions.filter { groupMember ->
                            val showName =
                                formatShowName(groupMember.showName, groupMember.userId)?.toLowerCase()
                                    ?: ""
                            DataHelper.isMatch(showName, searchStr)
                        }
                        friendInfos.addAll(search)
                    }
                    filterResults.count = friendInfos.size
                    filterResults.values = friendInfos
                } else {
                    // An empty query republishes the whole source. If suggestList is null, values
                    // is null and publishResults changes nothing.
                    filterResults.count = suggestList?.size ?: 0
                    filterResults.values = suggestList
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                val suggestList = filterResults?.values
                if (suggestList != null) {
                    // replaceData installs either the matching subset or suggestList itself, so
                    // afterwards data may be the very list that suggestList refers to.
                    replaceData(suggestList as MutableList<GroupMember>)
                }
            }
        }
    }

    fun setOnUpdateCountListener(onUpdateCountListener: OnUpdateCountListener) {
        this.onUpdateCountListener = onUpdateCountListener
    }

    override fun convert(helper: ViewHolder, item: GroupMember) {
        // The checkbox is enabled only when isEnable is false, and sendEvent likewise ignores taps
        // on members whose isEnable is true.
        helper.setText(com.rendara.bluebean.R.id.tvContactName, item.showName)
            .setChecked(com.rendara.bluebean.R.id.cbToggle, item.isSelect)
            .setEnabled(com.rendara.bluebean.R.id.cbToggle, !item.isEnable)

        val tvContactName = helper.getView<TextView>(com.rendara.bluebean.R.id.tvContactName)
        tvContactName.setBoldText(true)
        val ivAvatar = helper.getView<ImageView>(com.evnovik.im.base.R.id.ivAvatar)
        ivAvatar.loadAvatar(item.avatar)
    }

    inner class ViewHolder(b: View) : BaseViewHolder(b) {

        init {
            b.setOnClickListener {
                sendEvent(b)
            }
            // Returning true consumes every touch, so the checkbox never toggles itself. Its state
            // changes only through sendEvent on ACTION_UP, which keeps it in step with isSelect
            // and the five-member limit.
            b.findViewById<CheckBox>(R.id.cbToggle).setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    sendEvent(b)
                }
                true
            }
        }

        private fun sendEvent(b: View) {
            // -1 is RecyclerView's NO_POSITION, returned while the row has no valid binding. The
            // position is then used directly as an index into data.
            val p = adapterPosition
            if (p != -1) {
                val groupMember = data[p]
                if (groupMember.isEnable) {
                    return
                }
                if (!groupMember.isSelect) {
                    // Counts selections in the full source, or in data when no source is set.
                    // Deselecting skips this check. Example: with 5 selected, a sixth tap shows
                    // the toast and changes nothing.
                    val selectNumber = (suggestList ?: data).filter { it.isSelect }
                    // At most five members can be selected
                    if (selectNumber.size >= 5) {
                        val counts = mContext.getString(R.string.is_limited)
                        counts.toast()
                        return
                    }
                }
                // The flip is made on the member object, which is shared between data and
                // suggestList, so it also shows after refiltering.
                groupMember.isSelect = !groupMember.isSelect
                val cbToggle = b.findViewById<CheckBox>(R.id.cbToggle)
                cbToggle.isChecked = groupMember.isSelect
                // The listener receives the adapter position of the tapped row, not an index into
                // suggestList.
                onUpdateCountListener?.onUpdateCount(adapterPosition)
            }
        }
    }
}
