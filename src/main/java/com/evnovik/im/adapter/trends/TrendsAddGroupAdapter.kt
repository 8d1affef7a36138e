/*
 * Backs an indexed RecyclerView list of groups that can be narrowed by a text query and, in
 * group-chat mode, ticked for selection. The caller fills suggestList. The Filter reads that list
 * off the UI thread and passes the matches to the base adapter's setDatas, which then drives the
 * title and content view-holder callbacks. Selection lives on each GroupInfo's isSelect flag:
 * sendEvent flips it from a checkbox touch and reports the group to the registered listener, and
 * removeCheck clears it by position.
 */
package com.evnovik.im.adapter.trends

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
import com.evnovik.im.common.utils.PictureHelper
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.core.database.GroupInfo

import kotlinx.android.synthetic.main.item_invitefriend.view.*

import java.util.Locale

class TrendsAddGroupAdapter(private val isGroupChat: Boolean = true) : IndexableAdapter<GroupInfo>(), Filterable {

    /**
     * Unfiltered source for every query; an empty query republishes it as is, and while it is null
     * every query yields zero results.
     */
    var suggestList: List<GroupInfo>? = null
    private var onUpdateCountListener: OnUpdateGroupListener? = null

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Matching is a case-insensitive substring test in the default locale, so a query of
             * "Team" matches a group named "my team chat".
             */
            override fun performFiltering(charSequence: CharSequence?): FilterResults {
                val results = FilterResults()
                if (charSequence.isNullOrEmpty()) {
                    results.count = suggestList?.count() ?: 0
                    results.values = suggestList
                } else {
                    val str = charSequence.toString().toLowerCase(Locale.getDefault())
                    val groups = ArrayList<GroupInfo>()
                    suggestList?.let {
                        val filterGroup = it.filter { f ->
                            val groupName = f.name.toLowerCase(Locale.getDefault())
                            groupName.contains(str) || groupName.startsWith(str) || groupName.endsWith(str)
                        }
                        groups.addAll(filterGroup) // 过滤出匹配的群组
                    }
                    results.count = groups.size
                    results.values = groups
                }
                return results
            }

            override fun publishResults(charSequence: CharSequence?, results: FilterResults?) {
                // Results whose values are null are ignored, which leaves the current rows
                // untouched.
                results?.values?.let {
                    this@TrendsAddGroupAdapter.setDatas(results.values as MutableList<GroupInfo>)
                }
            }
        }
    }

    override fun onBindTitleViewHolder(holder: RecyclerView.ViewHolder?, indexTitle: String?) {
        (holder?.itemView as? TextView)?.text = indexTitle
    }

    /**
     * Group-chat mode and the other mode inflate different title layouts; onBindTitleViewHolder
     * writes the index title only when the root view is a TextView.
     */
    override fun onCreateTitleViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return if (isGroupChat)
            ViewHolder(parent.inflate(R.layout.empty_title_view))
        else
            ViewHolder(parent.inflate(R.layout.item_nation_code_header))
    }

    override fun onCreateContentViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_invitefriend))
    }

    override fun onBindContentViewHolder(holder: RecyclerView.ViewHolder, model: GroupInfo?) {
        holder.itemView.run {
            model?.let { info ->
                tvContactName.setBoldText(true)
                tvContactName.text = info.name ?: ""
                PictureHelper.loadImageAvatar(info.avatar, ivAvatar)

                if (isGroupChat) {
                    cbToggle.visibility = View.VISIBLE
                    cbToggle.isChecked = info.isSelect
                    // Returning true consumes every touch, so the checkbox never toggles itself;
                    // only the finger-up event changes state, through sendEvent, which keeps the
                    // box and the model's isSelect in step.
                    cbToggle.setOnTouchListener { view, event ->
                        if (event.action == MotionEvent.ACTION_UP)
                            sendEvent(view.cbToggle, info)
                        true
                    }
                } else {
                    cbToggle.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Reads the base adapter's current data, which may be a filtered list, so position must index
     * that list rather than suggestList.
     */
    fun removeCheck(position: Int) {
        val model = getmDatas()[position] as GroupInfo
        model?.isSelect = false
        notifyDataSetChanged()
    }

    /**
     * Toggles rather than sets, so two calls restore the original state; the listener receives the
     * group after its flag has changed.
     */
    fun sendEvent(cbToggle: CheckBox, model: GroupInfo) {
        model.isSelect = !model.isSelect
        cbToggle.isChecked = model.isSelect
        onUpdateCountListener?.onUpdateCount(model)
    }

    fun setOnUpdateCountListener(onUpdateCountListener: OnUpdateGroupListener) {
        this.onUpdateCountListener = onUpdateCountListener
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface OnUpdateGroupListener {
        fun onUpdateCount(model: GroupInfo)
    }
}
