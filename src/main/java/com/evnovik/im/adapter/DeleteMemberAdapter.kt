/*
 * Lists GroupMember rows, each with a check box, with search and selection. A touch listener
 * attached on each bind sends finger releases to sendEvent, which flips GroupMember.isSelect,
 * updates the box and reports the member through the OnUpdateGroupListener. getFilter narrows
 * suggestList by showName and passes the result to setDatas, so suggestList must be set before
 * filtering. removeCheck clears a selection and rebinds all rows.
 */
package com.evnovik.im.adapter

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evnovik.im.R
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.listener.OnUpdateGroupListener
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.core.database.GroupMember
import java.util.Locale

class DeleteMemberAdapter :
    IndexableAdapter<GroupMember>(), Filterable {

    private var onUpdateCountListener: OnUpdateGroupListener? = null
    /**
     * Unfiltered source for getFilter; an empty query republishes it unchanged.
     */
    var suggestList: List<GroupMember>? = null

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setOnUpdateCountListener(onUpdateCountListener: OnUpdateGroupListener) {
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
                if (!constraint.isNullOrEmpty()) {

                    // Lowercased with the default locale to match the lowercased showName, so "an"
                    // matches both "Anna" and "Dan".
                    val searchStr = constraint.toString().lowercase(Locale.getDefault())

                    val list: MutableList<GroupMember> = ArrayList()
                    suggestList?.asSequence()?.filter { info ->

                        val contact = info.showName.lowercase(Locale.getDefault())
                        val matches = contact.contains(searchStr) || contact.startsWith(searchStr)
                                || contact.endsWith(searchStr)
                        // Search goes by showName, while rows display name, so a member can match
                        // on text its row does not show.
                        matches
                    }?.mapTo(list) { info ->

                        info
                    }
                    result.count = list.size
                    result.values = list
                } else {
                    // A null suggestList gives null values here, which publishResults ignores,
                    // keeping the current rows.
                    result.count = suggestList?.size ?: 0
                    result.values = suggestList
                }
                return result
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The cast holds because performFiltering only stores lists of GroupMember in
                // values.
                if (results?.values != null) {
                    this@DeleteMemberAdapter.setDatas(results.values as MutableList<GroupMember>)
                }
            }
        }
    }


    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, b: GroupMember?) {
        val item = holder.itemView
        b?.apply {

            // An empty or null name shows as a blank label rather than text left from the recycled
            // row's previous member.
            if (!TextUtils.isEmpty(name)) {
                item.findViewById<TextView>(R.id.tvContactName).text = name
            } else {
                item.findViewById<TextView>(R.id.tvContactName).text = ""
            }
            item.findViewById<TextView>(R.id.tvContactName).setBoldText(true)
            PictureHelper.loadImageAvatar(
                avatar,
                item.findViewById<RoundImageView>(R.id.ivAvatar)
            )
            item.findViewById<CheckBox>(R.id.cbToggle).visibility = View.VISIBLE
            // The box is set from isSelect on every bind, so recycled rows show their current
            // member's state.
            item.findViewById<CheckBox>(R.id.cbToggle).isChecked = isSelect
            // Returning true consumes all touches so the CheckBox does not toggle itself; on
            // release the listener passes this@apply, the GroupMember bound now, to sendEvent.
            item.findViewById<CheckBox>(R.id.cbToggle).setOnTouchListener(object : View.OnTouchListener {
                @SuppressLint("ClickableViewAccessibility")
                override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                    if (event!!.action == MotionEvent.ACTION_UP) {
                        sendEvent(v!!.findViewById(R.id.cbToggle), this@apply)
                    }
                    return true
                }
            })
        }
    }

    /**
     * Flips the flag before updating the box and the listener, so both see the new state.
     */
    fun sendEvent(cbToggle: CheckBox, model: GroupMember) {
        model.isSelect = !model.isSelect
        cbToggle.isChecked = model.isSelect
        onUpdateCountListener?.onUpdateCount(model)
    }


    fun removeCheck(position: Int) {
        // position must be a valid index into getmDatas; unlike sendEvent this does not call the
        // listener, and notifyDataSetChanged rebinds every row.
        val dataList: MutableList<GroupMember> = getmDatas()
        dataList[position].isSelect = false
        notifyDataSetChanged()
    }
}
