package com.evnovik.im.adapter

import android.text.Html
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import cn.bingoogolapple.badgeview.BGABadgeView

import com.evnovik.im.R
import com.evnovik.im.common.ext.formatUserName
import com.evnovik.im.common.ext.loadAvatar
import com.evnovik.im.common.ext.loadGroupAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.ext.setGone
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.listener.OnItemClickListener
import com.evnovik.im.common.listener.OnItemLongClickListener
import com.evnovik.im.common.listener.OnUpdateCountListener
import com.evnovik.im.common.utils.DataUtils
import com.evnovik.im.common.utils.Theme
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.database.Conversation
import com.evnovik.im.core.model.ConversationType

/**
 * The Message tab's conversations (MessageFragment, ConversationListActivity): one row per chat with
 * its name, avatar, last message or draft, time, unread count, mute and top state. In edit mode each
 * row shows a checkbox, and the number of selected rows is reported through onUpdateCountListener.
 */
class MessageAdapter : RecyclerView.Adapter<MessageAdapter.ViewHolder>() {

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.setOnClickListener { v ->
                val position = adapterPosition
                // adapterPosition is NO_POSITION while the row is being removed or laid out, so
                // clicks in that window are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    onItemClicked(v, position)
                }
            }
            // Returning true consumes the long press, so a normal click does not also fire on
            // release.
            view.setOnLongClickListener { v ->
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemLongClicked(v, position)
                }
                true
            }
            // The checkbox consumes every touch, so it never toggles itself. On release the touch
            // is passed on as an item click, and the click listener decides the new state.
            view.findViewById<CheckBox>(R.id.cbToggle)
                .setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        onItemClicked(view, adapterPosition)
                    }
                    true
                }
        }
    }

    //-------------------内容数据列表----------------------
    var mData = ArrayList<Conversation>()
    //-------------------是否为编辑模式--------------------
    var isEdit = false
    /**
     * A running tally kept by updateEvent and selectAll. It is not recounted from mData.
     */
    private var selectCount = 0
    //----------------点击事件的接口------------------------
    private var mOnItemClickListener: OnItemClickListener? = null
    private var mOnItemLongClickListener: OnItemLongClickListener? = null
    private var onUpdateCountListener: OnUpdateCountListener? = null

    private fun onItemClicked(view: View, position: Int) {
        mOnItemClickListener?.onItemClick(view, position)
    }

    private fun onItemLongClicked(view: View, position: Int) {
        mOnItemLongClickListener?.onItemLongClick(view, position)
    }

    /**
     * This only resets the flags. The list must be refreshed before visible checkboxes redraw.
     */
    fun clearSelects() {
        for (model in mData) {
            model.isSelect = false
        }
    }

    //---------------获取Item的数量------------------------
    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Returns a new list of the selected rows, in list order.
     */
    val selects: List<Conversation>
        get() = mData.filter { it.isSelect }.toList()

    /**
     * The model must be in mData. indexOf matches by equals and returns -1 when absent, and
     * removeAt(-1) throws.
     */
    fun removeItem(model: Conversation) {
        val indexOf = mData.indexOf(model)
        removeItem(indexOf)
    }

    //-----------全选-------------
    fun selectAll() {
        // This has no effect outside edit mode. The count becomes the full list size, for example
        // 7 rows report 7.
        if (isEdit) {
            for (item in mData) {
                item.isSelect = true
            }
            selectCount = itemCount
            onUpdateCountListener?.onUpdateCount(itemCount)
        }
    }

    /**
     * Keeps the caller's list itself, so later removals also change that list.
     */
    fun setData(data: ArrayList<Conversation>) {
        mData = data
        notifyDataSetChanged()
    }

    //----------给定Item的点击事件------------
    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        mOnItemClickListener = onItemClickListener
    }

    fun setOnItemLongClickListener(onItemLongClickListener: OnItemLongClickListener) {
        mOnItemLongClickListener = onItemLongClickListener
    }

    fun setOnUpdateCountListener(onUpdateCountListener: OnUpdateCountListener) {
        this.onUpdateCountListener = onUpdateCountListener
    }

    /**
     * Toggles one row and sets its checkbox directly, without a rebind. The tally moves by one
     * each way: with 2 selected, checking another reports 3.
     */
    fun updateEvent(itemView: View, position: Int) {
        mData[position].isSelect = !mData[position].isSelect
        val checkBox = itemView.findViewById<CheckBox>(R.id.cbToggle)
        checkBox.isChecked = mData[position].isSelect
        selectCount = if (mData[position].isSelect) {
            selectCount + 1
        } else selectCount - 1
        onUpdateCountListener?.onUpdateCount(selectCount)
    }

    //------------onCreate()实现layout布局------------
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_message))
    }

    /**
     * Holders are recycled, so every view state is set on each bind, including hidden ones like
     * ivSticky.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.let { view ->
            val context = view.context
            val model = mData[position]
            val chatType = model.chatType
            val tvContent = view.findViewById<TextView>(R.id.item_message_tv_name)
            tvContent.setBoldText(true)
            val cbToggle = view.findViewById<CheckBox>(R.id.cbToggle)
            cbToggle.isVisible = isEdit
            with(view.findViewById<ImageView>(R.id.ivSticky)){
                isVisible = false
            }
            //---------------设置显示名称-------------------
            // Groups show their name and group avatar; single chats the friend's name, with the
            // names and avatars of the app's own rooms (file assistant, notices) by room id.
            val rawName = model.name.takeIf { !it.isNullOrEmpty() && it.trim().isNotEmpty() }?.trim()
            val name = if (chatType == ConversationType.GROUP_CHAT.value) {
                rawName ?: context.getString(R.string.unknow_person)
            } else {
                formatUserName(rawName ?: context.getString(R.string.unknow_person), context, model.roomId)
            }
            //-------------------设置头像--------------------
            val avatar = view.findViewById<RoundImageView>(R.id.ivAvatar)
            if (chatType == ConversationType.GROUP_CHAT.value) {
                avatar.loadGroupAvatar(model.avatar)
            } else {
                avatar.loadAvatar(model.avatar ?: "", model.roomId)
            }
            view.findViewById<TextView>(R.id.item_message_tv_name)
                .text = name

            //-----设置消息状态------
            val ivError = view.findViewById<ImageView>(R.id.ivError)
            ivError.setGone(!model.isError)

            //----------设置是否选中--------
            val cb = view.findViewById<CheckBox>(R.id.cbToggle)
            cb.isChecked = model.isSelect
            //--------设置群组图标--------
            val shouldHide = chatType != ConversationType.GROUP_CHAT.value

            view.findViewById<ImageView>(R.id.ivGroupIcon)
                .setGone(shouldHide)
            //-----------设置消息显示---------
            if (TextUtils.isEmpty(mData[position].draft)) {
                if (!TextUtils.isEmpty(mData[position].content)) {
                    view.findViewById<TextView>(R.id.item_message_tv_content)
                        .text = mData[position].content
                } else {
                    view.findViewById<TextView>(R.id.item_message_tv_content)
                        .text = mData[position].content
                }
            } else {
                // A non-empty draft takes precedence over the last message and is shown after a
                // red draft label, parsed as HTML.
                val text = "<font color='#e93323'>" + context.getString(R.string.draft) + "</font> " + mData[position].draft
                view.findViewById<TextView>(R.id.item_message_tv_content)
                    .text = Html.fromHtml(text)
            }
            //------------------设置时间显示---------------
            view.findViewById<TextView>(R.id.item_message_tv_date)
                .text = DataUtils.formatTimeBase(mData[position].timestamp)
            //----------设置消息数量显示--------------

            val msgCount = model.msgNum + model.onlineMessage

            // Muted (isShield) rows show the disturb icon and a plain dot instead of a number. The
            // dot stays for any count above 0 and is hidden at 0.
            val conversationSetting = model.roomSetting
            if (conversationSetting?.isShield == true) {
                view.findViewById<BGABadgeView>(R.id.badgeCount).hiddenBadge()
                view.findViewById<View>(R.id.dot)
                    .visibility = View.VISIBLE
                view.findViewById<ImageView>(R.id.disturb)
                    .visibility = View.VISIBLE
                if (msgCount in 1..99) {
                    view.findViewById<View>(R.id.dot)
                        .visibility = View.VISIBLE
                } else if (msgCount > 99) {
                    view.findViewById<View>(R.id.dot)
                        .visibility = View.VISIBLE
                } else {
                    view.findViewById<View>(R.id.dot)
                        .visibility = View.GONE
                }
            } else {
                // Unmuted rows show the exact count up to 99 and "99+" above that, for example 150
                // shows "99+". A count of 0 or less takes the other branch.
                view.findViewById<BGABadgeView>(R.id.badgeCount)
                    .badgeViewHelper.setBadgeBgColorInt(Theme.themeColor) //设置消息背景颜色
                //设置消息内容
                if (msgCount in 1..99) {
                    view.findViewById<BGABadgeView>(R.id.badgeCount)
                        .showTextBadge(msgCount.toString())
                } else if (msgCount > 99) {
                    view.findViewById<BGABadgeView>(R.id.badgeCount)
                        .showTextBadge("99+")
                }
                else {
                    view.findViewById<BGABadgeView>(R.id.badgeCount)
                        .hiddenBadge()
                }
                view.findViewById<View>(R.id.dot)
                    .visibility = View.GONE
                view.findViewById<ImageView>(R.id.disturb)
                    .visibility = View.GONE
            }

            // Pinned rows are gray and others white. Both colours are set because recycled holders
            // keep the old one.
            if (conversationSetting?.isTop == true) {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGray))
            } else {
                holder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.white))
            }
        }
    }

    /**
     * notifyItemRemoved updates only this row, and the rows after it move up one position.
     */
    fun removeItem(position: Int) {
        mData.removeAt(position)
        notifyItemRemoved(position)
    }

}
