/*
 * Lists group members, each with a switch that toggles its isForbidSpeakFlag, and narrows the list
 * by a name query. suggestList holds the full set. performFiltering matches formatted, lowercased
 * names, an empty query restores the full set, and publishResults installs the result with
 * replaceData. Taps on a row or its switch go through sendEvent, which flips the flag on the
 * member object, updates the switch and reports the data index to the OnUpdateCountListener. No
 * limit applies to how many members can be flagged.
 */
package com.evnovik.im.adapter

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.R
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.listener.OnUpdateCountListener
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.StringUtils
import com.evnovik.im.common.widget.Switch
import com.evnovik.im.core.database.GroupMember
import com.evnovik.im.kxt.formatShowName

/**
 * Group member list adapter for toggling members' mute state
 */
class MembersMutedAdapter(
    layoutResId: Int = R.layout.item_recycler_forbid_word
) : BaseQuickAdapter<GroupMember, MembersMutedAdapter.ViewHolder>(layoutResId), Filterable {

    /**
     * The full member set searched by the filter. The rows show whichever subset was last
     * published.
     */
    var suggestList: List<GroupMember>? = null
    private var onUpdateCountListener: OnUpdateCountListener? = null

    override fun getFilter(): Filter {
        return object : Filter() {
            @SuppressLint("DefaultLocale")
            override fun performFiltering(constraint: CharSequence?): FilterResults? {
                val filterResults = FilterResults()
                if (!constraint.isNullOrEmpty()) {
                    val queryStr = constraint.toString()
                    val searchStr = queryStr.toLowerCase()
                    val friendInfos = mutableListOf<GroupMember>()
                    suggestList?.let { suggestions ->
                        val search = suggestions.filter { groupMember ->
                            val showName =
                                formatShowName(groupMember.showName, groupMember.userId)?.toLowerCase()
                                    ?: ""
                            // The query and the name are both lowercased, and a null formatted
                            // name is matched as an empty string.
                            DataHelper.isMatch(showName, searchStr)
                        }
                        friendInfos.addAll(search)
                    }
                    filterResults.count = friendInfos.size
                    filterResults.values = friendInfos
                } else {
                    // An empty query republishes the whole source. A null suggestList gives null
                    // values, which publishResults ignores.
                    filterResults.count = suggestList?.size ?: 0
                    filterResults.values = suggestList
                }
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                val suggestList = filterResults?.values
                if (suggestList != null) {
                    // The cast relies on values being either the filter's MutableList or
                    // suggestList.
                    replaceData(suggestList as MutableList<GroupMember>)
                }
            }
        }
    }

    fun setOnUpdateCountListener(onUpdateCountListener: OnUpdateCountListener) {
        this.onUpdateCountListener = onUpdateCountListener
    }

    override fun convert(helper: ViewHolder, item: GroupMember) {
        // formatShowName runs only when showName is non-null. Otherwise null is passed on to
        // dealEllipsisStr along with the limit of 12.
        val showName =
            item.showName?.let {
                formatShowName(it, item.userId)
            }
        val dealEllipsisStr = StringUtils.dealEllipsisStr(showName, 12)
        helper.setText(com.rendara.bluebean.R.id.tvContactName, dealEllipsisStr)
            .setEnabled(com.rendara.bluebean.R.id.cbToggle, !item.isEnable)

        val cbToggle = helper.getView<Switch>(com.rendara.bluebean.R.id.cbToggle)
        // Set on every bind because a recycled view keeps the switch state of the row it showed
        // before.
        cbToggle.isChecked = item.isForbidSpeakFlag
        val ivAvatar = helper.getView<ImageView>(com.evnovik.im.base.R.id.ivAvatar)
        ivAvatar.loadAvatar(item.avatar)
    }

    inner class ViewHolder(b: View) : BaseViewHolder(b) {

        init {
            b.setOnClickListener {
                sendEvent(b)
            }
            // Consuming all touches stops the switch from flipping on its own. sendEvent sets its
            // state on ACTION_UP instead.
            b.findViewById<Switch>(R.id.cbToggle).setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    sendEvent(b)
                }
                true
            }
        }

        private fun sendEvent(b: View) {
            val p = adapterPosition
            if (p != -1) {
                // Adapter positions count header views, so the header count is subtracted to get
                // the data index. Example: with one header, adapter position 3 maps to data[2].
                val groupMember = data[p - headerLayoutCount]
                if (groupMember.isEnable) {
                    return
                }
                groupMember.isForbidSpeakFlag = !groupMember.isForbidSpeakFlag
                val cbToggle = b.findViewById<Switch>(R.id.cbToggle)
                cbToggle.isChecked = groupMember.isForbidSpeakFlag
                // The listener receives the data index rather than the adapter position.
                onUpdateCountListener?.onUpdateCount(p - headerLayoutCount)
            }
        }
    }
}
