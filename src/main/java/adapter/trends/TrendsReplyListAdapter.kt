/*
 * Feeds an Android ExpandableListView with a two-level list of replies: each TrendsReplyModel is a
 * group row, and the rows of its replyList are that group's child rows. Group and child views are
 * inflated once, cached through a holder kept in the view tag, and rebound on each call with
 * avatar, names, text and a relative time from DataUtils.getTimeAgo. Taps on the reply and expand
 * controls go to two listener interfaces, which must be set before any such tap. addGroupData and
 * addChildData change the backing list and call notifyDataSetChanged so the list redraws.
 */
package adapter.trends

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.rendara.aillo.common.ext.loadAvatar
import com.rendara.aillo.common.utils.DataUtils
import com.rendara.aillo.core.model.trend.TrendsReplyModel
import com.rendara.aillo.core.model.trend.TrendsReplySubModel
import com.rendara.bluebean.R

import de.hdodenhof.circleimageview.CircleImageView

class TrendsReplyListAdapter(
    private var trendsReplyList: MutableList<TrendsReplyModel>,
    private var mContext: Context,
) : BaseExpandableListAdapter() {
    private val TAG = "TrendsReplyListAdapter"

    /**
     * Empties the list held until now, then keeps a new mutable copy of the argument, so later
     * changes to the caller's list do not reach the adapter; a null argument throws.
     */
    fun setNewData(trendsReplyList: List<TrendsReplyModel>?) {
        this.trendsReplyList.clear()
        this.trendsReplyList = trendsReplyList!!.toMutableList()
    }

    fun getData(): List<TrendsReplyModel>{
        return trendsReplyList
    }

    /**
     * Inserts at index and shifts later groups down by one; for example, index 0 puts the new
     * reply at the top.
     */
    fun addGroupData(index: Int, trendsReplyModel: TrendsReplyModel){
        trendsReplyList.add(index, trendsReplyModel)
        notifyDataSetChanged()
    }

    /**
     * Appends the sub-reply to the end of the rows of the group at index, so it becomes that
     * group's last child.
     */
    fun addChildData(index: Int, trendsReplySubModel: TrendsReplySubModel){
        trendsReplyList[index].replyList!!.rows!!.add(trendsReplySubModel)
        notifyDataSetChanged()
    }


    override fun getGroup(groupPosition: Int): Any {
        return trendsReplyList[groupPosition]
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return trendsReplyList[groupPosition].replyList!!.rows!!.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        return trendsReplyList[groupPosition].replyList!!.rows!![childPosition]
    }

    override fun getGroupCount(): Int {
        return trendsReplyList.size
    }

    /**
     * Uses the identity hash of the model object rather than its position, so a group keeps its id
     * when addGroupData inserts other groups before it.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return System.identityHashCode(trendsReplyList[groupPosition]).toLong()
    }

    /**
     * Child ids are built from the group and child positions, so they follow positions rather than
     * the sub-reply objects.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return getCombinedChildId(groupPosition.toLong(), childPosition.toLong())
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * Reuses convertView when one is given; its tag holds the GroupHolder built when it was
     * inflated, so findViewById runs once per view. Every group needs non-null createDate,
     * replyList and replyList.rows, or the !! calls throw.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        val holder: GroupHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_trend_reply, parent, false)
            holder = GroupHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as GroupHolder
        }

        val item = trendsReplyList[groupPosition]
        holder.iv_avater.loadAvatar(item.avatar ?: "")
        holder.tv_name.text = item.userName
        holder.tv_content.text = item.content
        holder.tv_time.text = DataUtils.getTimeAgo(item.createDate!!)
        // Listeners are set again on every bind, so a recycled view drops the closure of the group
        // it showed before and reports the current groupPosition and item.
        holder.tv_reply.setOnClickListener { view ->
            mOnGroupItemChildClickListener!!.onItemChildClick(view, groupPosition, item)
        }
        holder.cl_btn.setOnClickListener { v ->
            mOnGroupItemChildClickListener!!.onItemChildClick(v, groupPosition, item)
        }
        // Both branches are needed because a recycled view keeps the visibility from its last
        // group; a group with zero rows hides the expand control, and one with two rows shows it.
        if (item.replyList!!.rows!!.size == 0) {
            holder.cl_btn.visibility = View.GONE
        } else {
            holder.cl_btn.visibility = View.VISIBLE
        }
        return view
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val holder: ChildHolder
        val view: View
        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.item_trend_sub_reply, parent, false)
            holder = ChildHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ChildHolder
        }

        // Reads the same rows list that getChildrenCount sizes, so childPosition is expected to be
        // below rows.size.
        val item = trendsReplyList[groupPosition].replyList!!.rows!![childPosition]
        holder.iv_avater.loadAvatar(item.senderAvatar ?: "")
        holder.tv_sender.text = item.senderName
        holder.tv_receiver.text = item.receiverName
        holder.tv_content.text = item.content
        holder.tv_time.text = DataUtils.getTimeAgo(item.createDate!!)
        // Only the last reply of a group shows the "look more" entry
        if (childPosition == trendsReplyList[groupPosition].replyList!!.rows!!.size - 1) {

            // With three rows, only childPosition 2 is made visible; the GONE branch resets views
            // recycled from a former last child.
            holder.tv_look_more.visibility = View.VISIBLE
        }else {
            holder.tv_look_more.visibility = View.GONE
        }
        // The child listener passes childPosition first and groupPosition last, matching the
        // parameter order of OnChildItemChildClick.
        holder.tv_reply.setOnClickListener { view ->
            mOnChildItemChildClickListener!!.onItemChildClick(view, childPosition, item, groupPosition)
        }

        return view
    }

    fun setOnGroupItemChildClickListener(onGroupItemChildClick: OnGroupItemChildClick) {
        mOnGroupItemChildClickListener = onGroupItemChildClick
    }

    fun setOnChildItemChildClickListener(onChildItemChildClick: OnChildItemChildClick) {
        mOnChildItemChildClickListener = onChildItemChildClick
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * Null until setOnGroupItemChildClickListener is called; the group tap handlers dereference it
     * with !!.
     */
    private var mOnGroupItemChildClickListener: OnGroupItemChildClick? = null

    interface OnGroupItemChildClick {
        fun onItemChildClick(view: View, position: Int, item: TrendsReplyModel)
    }

    private var mOnChildItemChildClickListener: OnChildItemChildClick? = null

    interface OnChildItemChildClick {
        fun onItemChildClick(view: View, position: Int, item: TrendsReplySubModel, groupPosition: Int)
    }

    /**
     * Holds the views of item_trend_reply; cl_btn is the view with id cl_read_reply.
     */
    private inner class GroupHolder(view: View) {
        val iv_avater: CircleImageView =
            view.findViewById(R.id.iv_avater)
        val tv_name: TextView
        val tv_time: TextView
        val tv_content: TextView
        val tv_reply: TextView
        val cl_btn: ConstraintLayout

        init {
            tv_name = view.findViewById(R.id.tv_name)
            tv_time = view.findViewById(R.id.tv_time)
            tv_content = view.findViewById(R.id.tv_content)
            tv_reply = view.findViewById(R.id.tv_reply)
            cl_btn = view.findViewById(R.id.cl_read_reply)
        }
    }

    /**
     * Holds the views of item_trend_sub_reply, looked up once when the child view is inflated.
     */
    private inner class ChildHolder(view: View) {
        val iv_avater: CircleImageView =
            view.findViewById(R.id.iv_avater)
        val tv_sender: TextView
        val tv_receiver: TextView
        val tv_time: TextView
        val tv_content: TextView
        val tv_reply: TextView
        val tv_look_more: TextView
        init {
            tv_sender = view.findViewById(R.id.tv_sender)
            tv_receiver = view.findViewById(R.id.tv_receiver)
            tv_time = view.findViewById(R.id.tv_time)
            tv_content = view.findViewById(R.id.tv_content)
            tv_reply = view.findViewById(R.id.tv_reply)
            tv_look_more = view.findViewById(R.id.tv_look_more)
        }
    }
}
