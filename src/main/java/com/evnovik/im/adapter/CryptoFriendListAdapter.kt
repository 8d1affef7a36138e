/*
 * Shows friends as an indexed, searchable list with a selection check box on each row. Rows are
 * bound from FriendInfo objects; in group-chat mode each CheckBox gets a CheckToggleTouchListener
 * that routes taps to sendEvent, which flips FriendInfo.isSelect and reports the friend through
 * the OnUpdateFriendListener. getFilter narrows suggestList and hands the result to setDatas, so
 * suggestList must be assigned before searching. removeCheck clears a selection from outside and
 * rebinds the rows.
 */
package com.evnovik.im.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.activity.ChooseLinkmanActivity
import com.evnovik.im.activity.CryptoGroupListActivity
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.listener.OnUpdateFriendListener
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.core.database.FriendInfo
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * isGroupChat defaults to true; when false the check boxes are hidden and no selection listener is
 * attached.
 */
class CryptoFriendListAdapter(private val isGroupChat: Boolean = true) :
        IndexableAdapter<FriendInfo>(), Filterable {

    private var onUpdateCountListener: OnUpdateFriendListener? = null
    /**
     * Unfiltered source for the filter; an empty query republishes it, and when it is null a
     * non-empty query yields an empty list.
     */
    var suggestList: List<FriendInfo>? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setOnUpdateCountListener(onUpdateCountListener: OnUpdateFriendListener) {
        this.onUpdateCountListener = onUpdateCountListener
    }

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, title: String?) {
        (holder?.itemView as? TextView)?.text = title
    }

    override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_invitefriend))
    }

    override fun onCreateTitleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_nation_code_header))
    }

    override fun getFilter(): Filter {

        return object : Filter() {

            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val result = FilterResults()

                if (constraint.isNullOrEmpty()) {
                    result.count = suggestList?.size ?: 0
                    result.values = suggestList

                } else {
                    // The query is lowercased with the default locale, like the names, so "Jo"
                    // matches "JOHN"; mobile numbers are compared without case folding.
                    val searchStr = constraint.toString().lowercase(Locale.getDefault())

                    val list: MutableList<FriendInfo> = ArrayList()
                    // Matches on the display name first, then on the mobile number
                    suggestList?.asSequence()?.filter { info ->
                        val contact = info.showname.lowercase(Locale.getDefault())
                        val mobile = info.mobile
                        val matches = contact.contains(searchStr) || contact.startsWith(searchStr)
                                || contact.endsWith(searchStr)
                        matches || mobile.contains(searchStr) || mobile.startsWith(searchStr)
                                || mobile.endsWith(searchStr)
                    }?.mapTo(list) { info ->
                        info
                    }

                    // list is never null here, so a query with no matches publishes an empty list.
                    result.count = list.size
                    result.values = list
                }
                return result
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // values is null only for an empty query with a null suggestList, and then the
                // current data is kept.
                if (results?.values != null) {
                    this@CryptoFriendListAdapter.setDatas(results.values as MutableList<FriendInfo>)
                }
            }
        }
    }


    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, info: FriendInfo?) {
        val itemView = holder.itemView
        if (info != null) {
            itemView.findViewById<TextView>(R.id.tvContactName).setBoldText(true)
            itemView.findViewById<TextView>(R.id.tvContactName).text = info.showname ?: ""
            PictureHelper.loadImageAvatar(info.avatar, itemView.findViewById<RoundImageView>(R.id.ivAvatar))

            if (isGroupChat) {
                itemView.findViewById<CheckBox>(R.id.cbToggle).visibility = View.VISIBLE
                // Selection lives in FriendInfo.isSelect, so a recycled row shows the state of the
                // friend it is now bound to; isClickable false keeps the box from changing on its
                // own.
                itemView.findViewById<CheckBox>(R.id.cbToggle).isChecked = info.isSelect
                itemView.findViewById<CheckBox>(R.id.cbToggle).isClickable = false
                // Friend preselected by the hosting activity, always shown as checked
                val chosen: Ref.ObjectRef<FriendInfo?> = Ref.ObjectRef()
                chosen.element = null
                if (itemView.context is ChooseLinkmanActivity) {
                    chosen.element = (itemView.context as ChooseLinkmanActivity).friend
                } else if (itemView.context is CryptoGroupListActivity) {
                    chosen.element = (itemView.context as CryptoGroupListActivity).friend
                }
                if (chosen.element != null && chosen.element?.friend_id == info.friend_id) {
                    // Only the CheckBox is forced on; info.isSelect is not changed.
                    itemView.findViewById<CheckBox>(R.id.cbToggle).isChecked = true
                }
                // A new listener is attached on every bind, replacing the one left by the row's
                // previous friend, so taps act on the info bound now.
                itemView.findViewById<CheckBox>(R.id.cbToggle).setOnTouchListener(CheckToggleTouchListener(chosen, this, itemView, info))
            } else {
                itemView.findViewById<CheckBox>(R.id.cbToggle).visibility = View.GONE
            }
        }
    }

    /**
     * Flips the model first and then mirrors it on the box, so the listener sees the new isSelect
     * value; with no listener set the toggle still happens.
     */
    fun sendEvent(cbToggle: CheckBox, model: FriendInfo) {
        model.isSelect = !model.isSelect
        cbToggle.isChecked = model.isSelect
        onUpdateCountListener?.onUpdateCount(model)
    }


    fun removeCheck(position: Int) {
        // position must be a valid index into the getmDatas list; no listener is notified, and
        // notifyDataSetChanged rebinds every row so the box shows the cleared flag.
        val dataList: MutableList<FriendInfo> = getmDatas()
        dataList[position].isSelect = false
        notifyDataSetChanged()
    }
}
