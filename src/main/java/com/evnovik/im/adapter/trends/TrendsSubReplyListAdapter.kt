/*
 * Shows top-level replies as groups and their loaded sub-replies as children in a grouped
 * RecyclerView, with one header row per group, no footer, and child rows only while the group is
 * expanded. mGroups is the single store: each mutation method edits it and then sends the matching
 * grouped notify call, so positions and bound rows stay in step. The list and child counts come
 * from getGroupCount and getChildrenCount, and hasExpand decides whether a group's rows appear.
 * Header and child binds route clicks to mOnItemClickLister, which is dereferenced with !!, so it
 * must be set before any row can be clicked.
 */
package com.evnovik.im.adapter.trends

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter
import com.donkingliang.groupedadapter.holder.BaseViewHolder
import com.ixdania.contact.R
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.core.model.trend.TrendsReplyModel
import com.evnovik.im.core.model.trend.TrendsReplySubModel

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The constructor's list is held by reference, not copied, so later edits here are visible to
 * whoever passed it in.
 */
class TrendsSubReplyListAdapter(
    private var mGroups: MutableList<TrendsReplyModel>,
    private val context: Context,
) : GroupedRecyclerViewAdapter(context) {
    var mOnItemClickLister: OnItemClickListener? = null

    /**
     * Clears the current list before swapping in the new one, which also empties the caller's list
     * if it is the same object; no notify is sent, so the caller must refresh. A null argument
     * throws.
     */
    fun setNewData(dataList: MutableList<TrendsReplyModel>?) {
        this.mGroups.clear()
        this.mGroups = dataList!!
    }

    /**
     * replyNum is set on every incoming item, even ones then skipped. When groups already exist,
     * an item whose id matches the first group is dropped, and each added item is marked expanded
     * only if it has rows. For example, with mGroups [A] and input [A, B with 2 rows], only B is
     * added, with hasExpand true and replyNum 2.
     */
    fun insertGroupData(dataList: List<TrendsReplyModel>?) {
        for (item in dataList!!) {
            item.replyNum = item.replyList!!.rows!!.size
            if (mGroups.isNotEmpty()) {
                if (mGroups[0].id != item.id) {
                    item.hasExpand = item.replyList!!.rows!!.size != 0
                    mGroups.add(item)
                }
            } else {
                mGroups.add(item)
            }
        }
        notifyDataChanged()
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside mGroups.
     */
    fun getGroupItemDataByPos(position: Int): TrendsReplyModel {
        return mGroups[position]
    }

    /**
     * Returns the live backing list, so edits through it skip every notify call.
     */
    fun getData(): List<TrendsReplyModel> {
        return mGroups
    }

    /**
     * 添加一组数据
     */
    fun addGroupData(groupPosition: Int, trendsReplyModel: TrendsReplyModel) {
        // Inserting shifts later groups, so the range rebind makes their click lambdas capture the
        // new positions. For example, inserting at 2 into 5 groups leaves 6, and groups 2 to 5 are
        // rebound.
        mGroups.add(groupPosition, trendsReplyModel)
        notifyGroupInserted(groupPosition)
        notifyGroupRangeChanged(groupPosition, mGroups.size - groupPosition)
        Log.e("addGroupData", "addGroupData")
    }

    /**
     * 添加一个子项
     */
    fun addChildData(
        groupPosition: Int,
        trendsReplySubModel: TrendsReplySubModel,
    ) {
        Log.e("addChildData", "addChildData")
        // The child is appended at the end and total grows by one. For example, 3 rows become 4:
        // child 3 is inserted, the header is rebound for its new count, and child 2 is rebound so
        // its look-more row hides.
        mGroups[groupPosition].replyList!!.rows!!.add(trendsReplySubModel)
        mGroups[groupPosition].replyList!!.total = mGroups[groupPosition].replyList!!.total!! + 1
        mGroups[groupPosition].replyNum = mGroups[groupPosition].replyList!!.rows!!.size
        notifyChildInserted(groupPosition, mGroups[groupPosition].replyList!!.rows!!.size - 1)
        notifyHeaderChanged(groupPosition)
        if (mGroups[groupPosition].replyList!!.rows!!.size > 1) {
            notifyChildChanged(groupPosition, mGroups[groupPosition].replyList!!.rows!!.size - 2)
        }
    }

    fun refreshNewChildData(
        groupPosition: Int,
        list: List<TrendsReplySubModel>,
    ) {
        Log.e("refreshNewChildData", "refreshNewChildData")
        // Replaces the loaded rows but leaves total as it is. notifyGroupChanged then rebinds the
        // header and every child.
        mGroups[groupPosition].replyList!!.rows!!.clear()
        mGroups[groupPosition].replyList!!.rows!!.addAll(list)
        mGroups[groupPosition].replyNum = mGroups[groupPosition].replyList!!.rows!!.size
        notifyHeaderChanged(groupPosition)
        notifyGroupChanged(groupPosition)
    }

    fun loadMoreChildData(
        groupPosition: Int,
        childPosition: Int,
        list: List<TrendsReplySubModel>,
    ) {
        Log.e("addChildData", "addChildData")
        // total is not changed here, since these rows were already counted. For example, 5 rows
        // plus 3 gives an inserted range starting at 5 with count 3.
        mGroups[groupPosition].replyList!!.rows!!.addAll(list)
        mGroups[groupPosition].replyNum = mGroups[groupPosition].replyList!!.rows!!.size
        notifyHeaderChanged(groupPosition)
        // The appended rows are announced, and the child at childPosition is rebound. Its "look
        // more" row then hides if it is no longer the last loaded row.
        notifyChildRangeInserted(groupPosition, mGroups[groupPosition].replyList!!.rows!!.size - list.size, list.size)
        notifyChildChanged(groupPosition, childPosition)
    }

    fun deleteGroupData(groupPosition: Int) {
        // Later groups shift down by one. For example, deleting group 2 of 6 leaves 5, and groups
        // 2 to 4 are rebound so their captured positions match.
        mGroups.removeAt(groupPosition)
        notifyGroupRemoved(groupPosition)
        notifyGroupRangeChanged(groupPosition, mGroups.size - groupPosition)
    }

    fun deleteChildData(
        groupPosition: Int,
        childPosition: Int,
    ) {
        // total drops with the row. The range rebind refreshes childPosition onward, so with 4
        // rows, deleting child 1 rebinds children 1 and 2. The header is rebound only when no rows
        // remain, to hide its read-reply row.
        mGroups[groupPosition].replyList!!.rows!!.removeAt(childPosition)
        mGroups[groupPosition].replyList!!.total = mGroups[groupPosition].replyList!!.total!! - 1
        mGroups[groupPosition].replyNum = mGroups[groupPosition].replyList!!.rows!!.size
        notifyChildRemoved(groupPosition, childPosition)
        notifyChildRangeChanged(
            groupPosition,
            childPosition,
            mGroups[groupPosition].replyList!!.rows!!.size - childPosition,
        )
        if (mGroups[groupPosition].replyList!!.rows!!.size == 0) {
            notifyHeaderChanged(groupPosition)
        }
    }

    fun isExpand(groupPosition: Int): Boolean {
        // Throws if hasExpand is null.
        return mGroups[groupPosition].hasExpand!!
    }

    /**
     * 展开一组
     */
    fun expandGroup(groupPosition: Int) {
        expandGroup(groupPosition, false)
    }

    fun expandGroup(
        groupPosition: Int,
        animate: Boolean,
    ) {
        // An animated expand announces only the inserted children; otherwise the whole list is
        // refreshed.
        mGroups[groupPosition].hasExpand = true
        if (animate) {
            notifyChildrenInserted(groupPosition)
        } else {
            notifyDataChanged()
        }
    }

    /**
     * 收起一组
     */
    fun collapseGroup(groupPosition: Int) {
        collapseGroup(groupPosition, false)
    }

    fun collapseGroup(
        groupPosition: Int,
        animate: Boolean,
    ) {
        mGroups[groupPosition].hasExpand = false
        if (animate) {
            notifyChildrenRemoved(groupPosition)
        } else {
            notifyDataChanged()
        }
    }

    override fun getGroupCount(): Int {
        return mGroups.size
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // A collapsed group reports no children even when rows are loaded.
        return if (!isExpand(groupPosition)) {
            0
        } else {
            mGroups[groupPosition].replyList!!.rows!!.size
        }
    }

    override fun hasHeader(groupPosition: Int): Boolean {
        return true
    }

    override fun hasFooter(groupPosition: Int): Boolean {
        return false
    }

    override fun getHeaderLayout(viewType: Int): Int {
        // Every header viewType uses the same layout.
        return com.rendara.bluebean.R.layout.item_trend_reply
    }

    override fun getFooterLayout(viewType: Int): Int {
        // Never used for inflation, since hasFooter is false for every group.
        return 0
    }

    override fun getChildLayout(viewType: Int): Int {
        return com.rendara.bluebean.R.layout.item_trend_sub_reply
    }

    override fun onBindHeaderViewHolder(holder: BaseViewHolder?, groupPosition: Int) {
        val item = mGroups[groupPosition]
        holder?.get<CircleImageView>(R.id.ivAvatar)?.let {
            it.loadAvatar(item?.avatar ?: "")
        }

        holder?.setText(R.id.tvUserName, item?.userName)
            ?.setText(R.id.tvContent, item?.content)
            ?.setText(R.id.tv_time, DataUtils.getTimeAgo(item?.createDate!!))

        holder?.get<TextView>(com.rendara.bluebean.R.id.tv_reply)?.setOnClickListener {
        }

        holder?.get<TextView>(com.rendara.bluebean.R.id.tv_reply)?.setOnClickListener {
        }

        var clReadReply: ConstraintLayout? = null
        holder?.let {
            clReadReply = it.get(com.rendara.bluebean.R.id.cl_read_reply)
        }
        clReadReply?.let { view ->
            view.setOnClickListener {
                mOnItemClickLister!!.onGroupItemClick(it, groupPosition, item)
            }
        }
        // Each setOnClickListener call replaces the previous one, so this is the handler tv_reply
        // keeps.
        holder?.get<TextView>(com.rendara.bluebean.R.id.tv_reply)?.setOnClickListener {
            mOnItemClickLister!!.onGroupItemClick(it, groupPosition, item)
        }

        holder?.itemView?.setOnLongClickListener {
            mOnItemClickLister!!.onGroupLongClick(it, groupPosition, item)
            // Returning false leaves the long press unconsumed.
            return@setOnLongClickListener false
        }

        // replyNum tracks loaded rows, so the read-reply row hides whenever a group has none
        // loaded.
        if (item.replyNum == 0) {
            clReadReply?.let {
                it.visibility = View.GONE
            }
        } else {
            clReadReply?.let {
                it.visibility = View.VISIBLE
            }
        }

        // A collapsed group shows the read_reply label with the indicator at 0 degrees; an
        // expanded one shows hide_reply, rotated 180 degrees. mContext comes from the base
        // adapter.
        if (!item.hasExpand!!) {
            holder!!.setText(com.rendara.bluebean.R.id.tv_look_reply, mContext!!.getString(R.string.read_reply))
            (holder.get<View>(com.rendara.bluebean.R.id.iv_indicator)!! as ImageView).setRotation(0f)
        } else {
            holder!!.setText(com.rendara.bluebean.R.id.tv_look_reply, mContext!!.getString(R.string.hide_reply))
            (holder.get<View>(com.rendara.bluebean.R.id.iv_indicator)!! as ImageView).setRotation(180f)
        }
    }

    override fun onBindFooterViewHolder(holder: BaseViewHolder?, groupPosition: Int) {
    }

    override fun onBindChildViewHolder(holder: BaseViewHolder?, groupPosition: Int, childPosition: Int) {
        // Throws if childPosition is past the loaded rows, so child counts must match the notify
        // calls above.
        val item = mGroups[groupPosition].replyList!!.rows!![childPosition]

        holder?.get<CircleImageView>(R.id.ivAvatar)?.let {
            it.loadAvatar(item?.senderAvatar ?: "")
        }
        holder?.setText(com.rendara.bluebean.R.id.tv_sender, item?.senderName)
            ?.setText(com.rendara.bluebean.R.id.tv_receiver, item?.receiverName)
            ?.setText(R.id.tvContent, item?.content)
            ?.setText(R.id.tv_time, DataUtils.getTimeAgo(item?.createDate!!))

        var tvLookMore: TextView? = null
        holder?.let {
            tvLookMore = it.get<TextView>(com.rendara.bluebean.R.id.tv_look_more)
        }
        // Look-more appears only on the last loaded row while fewer rows are loaded than total.
        // For example, with total 10 and 5 rows, child 4 shows it and children 0 to 3 hide it.
        if (childPosition == mGroups[groupPosition].replyList!!.rows!!.size -1
            &&mGroups[groupPosition].replyList!!.rows!!.size < mGroups[groupPosition].replyList!!.total!!
        ) {
            tvLookMore?.visibility = View.VISIBLE
        } else{
            tvLookMore?.visibility = View.GONE
        }
        // The reply button and look-more both call onChildItemClick, so the listener tells them
        // apart by the view it receives.
        holder?.get<TextView>(com.rendara.bluebean.R.id.tv_reply)?.setOnClickListener {
            mOnItemClickLister!!.onChildItemClick(it, groupPosition, item, childPosition)
        }
        holder?.get<TextView>(com.rendara.bluebean.R.id.tv_look_more)?.setOnClickListener {
            mOnItemClickLister!!.onChildItemClick(it, groupPosition, item, childPosition)
        }
        holder?.itemView?.setOnLongClickListener {
            mOnItemClickLister!!.onChildLongClick(it, groupPosition, item, childPosition)
            return@setOnLongClickListener false
        }
    }


    /**
     * Replaces any earlier listener; each row binds after this reads the current one at click
     * time.
     */
    fun setOnItemClickListener(mOnItemClickLister: OnItemClickListener) {
        this.mOnItemClickLister = mOnItemClickLister
    }

    /**
     * item的点击事件
     */
    interface OnItemClickListener {

        /**
         * Receives the clicked view, which is either the read-reply row or the reply button, plus
         * the group and its model.
         */
        fun onGroupItemClick(
            view: View,
            groupPosition: Int,
            item: TrendsReplyModel,
        )

        fun onChildItemClick(
            view: View,
            groupPosition: Int,
            item: TrendsReplySubModel,
            childPosition: Int,
        )

        fun onGroupLongClick(
            view: View,
            groupPosition: Int,
            item: TrendsReplyModel,
        )

        fun onChildLongClick(
            view: View,
            groupPosition: Int,
            item: TrendsReplySubModel,
            childPosition: Int,
        )
    }
}
