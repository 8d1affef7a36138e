/*
 * Binds a checkable list of friends for choosing members, with a text filter over the full friend
 * list. suggestions holds the unfiltered list; the filter keeps friends whose lowercased show name
 * matches the lowercased query, or all of suggestions when the query is empty, and swaps the
 * result into data. Taps on a row or its check box flip isSelect on the friend object itself and
 * report the position to OnUpdateCountListener. The filter copies references from suggestions, so
 * a selection stays with its friend across filtering.
 */
package com.evnovik.im.adapter

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import com.evnovik.im.R
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.utils.DataHelper
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.core.database.FriendInfo
import kotlinx.android.synthetic.main.item_invitefriend.view.*
import java.util.Locale

class AddMemberAdapter : BaseRecyclerViewAdapter<FriendInfo, AddMemberAdapter.ViewHolder>(), Filterable {

    /**
     * Must be set before filtering; with it null, an empty query publishes null and leaves data
     * alone, while any other query publishes an empty list.
     */
    var suggestions: List<FriendInfo>? = null

    /**
     * Rows are identified by friend_id; content changes are detected with equals.
     */
    override fun areItemsTheSame(oldItem: FriendInfo, newItem: FriendInfo) = oldItem.friend_id == newItem.friend_id

    override fun areContentsTheSame(oldItem: FriendInfo, newItem: FriendInfo) = oldItem == newItem

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        with(holder.itemView) {
            tvContactName.setBoldText(true)
            tvContactName.text = item.showname ?: ""
            PictureHelper.loadImageAvatar(item.avatar, ivAvatar)
            // The check state always comes from the model, so recycled rows never carry over
            // another friend's check.
            cbToggle.isChecked = item.isSelect
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder = ViewHolder(viewGroup.inflate(R.layout.item_invitefriend))


    inner class ViewHolder(b: View) : BaseViewHolder(b) {
        init {
            b.setOnClickListener { sendEvent(b) }
            // Returning true consumes every touch, so the check box never toggles itself; only
            // ACTION_UP flips the model, and sendEvent then sets the box from it.
            b.cbToggle.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    sendEvent(b)
                }
                true
            }
        }

        private fun sendEvent(view: View) {
            val pos = adapterPosition
            // A position of -1 means the holder is not bound to an item, for example during a
            // removal; the tap is then dropped.
            if (pos != -1) {
                val contactor = data[pos]
                contactor.isSelect = !contactor.isSelect
                view.cbToggle.isChecked = contactor.isSelect
                onUpdateCountListener?.onUpdateCount(adapterPosition)
            }
        }

    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
                if (filterResults?.values != null) {
                    // Replaces the displayed list with the matches; results with null values, such
                    // as an empty query while suggestions is null, change nothing.
                    data = filterResults.values as MutableList<FriendInfo>
                }
            }

            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val results = FilterResults()
                if (charSequence == null || charSequence.isEmpty()) {
                    results.values = suggestions
                    results.count = suggestions?.size ?: 0
                } else {
                    // Both query and name are lowercased with the default locale, so matching
                    // ignores case; DataHelper.isMatch decides what counts as a match.
                    val filterSeq = charSequence.toString().toLowerCase(Locale.getDefault())
                    val tempUsers = mutableListOf<FriendInfo>()
                    suggestions?.filter {
                        val showName = it.showname.toLowerCase(Locale.getDefault())
                        DataHelper.isMatch(showName, filterSeq)
                    }?.forEach {
                        tempUsers.add(it)
                    }
                    results.values = tempUsers
                    results.count = tempUsers.size
                }
                return results
            }
        }
    }

    /**
     * index refers to the currently displayed data, which after filtering may not line up with
     * positions in suggestions.
     */
    fun removeCheck(index: Int) {
        data[index].isSelect = false
        notifyItemChanged(index)
    }

    /**
     * Optional; when unset, selections still toggle but nobody is told.
     */
    private var onUpdateCountListener: OnUpdateCountListener? = null

    fun setOnUpdateCountListener(onUpdateCountListener: OnUpdateCountListener) {
        this.onUpdateCountListener = onUpdateCountListener
    }

    interface OnUpdateCountListener {
        fun onUpdateCount(pos: Int)
    }
}
