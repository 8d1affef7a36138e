/*
 * One class serves both click interfaces. Each public constructor fills one adapter and activity
 * pair and leaves the other pair null. Each callback force-unwraps its own pair, so an instance
 * must be registered only on the adapter type that matches its constructor. Otherwise the first
 * tap throws.
 */
package com.evnovik.im.activity

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.evnovik.im.adapter.ManagersSelectAdapter
import com.evnovik.im.adapter.SelectRecentContactAdapter
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.core.database.GroupMember

/**
 * The chip strip of a picker: ForwardGroupActivity (recent chats) or ManagersPlusActivity (members).
 */
internal class SelectItemClickListener private constructor(
    private val recentAdapter: SelectRecentContactAdapter?, private val forwardActivity: ForwardGroupActivity?,
    private val selectAdapter: ManagersSelectAdapter?, private val managersActivity: ManagersPlusActivity?
) : BaseRecyclerViewAdapter.OnItemClickListener, BaseQuickAdapter.OnItemClickListener {
    constructor(adapter: SelectRecentContactAdapter, activity: ForwardGroupActivity) : this(adapter, activity, null, null)
    constructor(selectAdapter: ManagersSelectAdapter, activity: ManagersPlusActivity) : this(null, null, selectAdapter, activity)

    /**
     * Forward picker path. It reads the conversation before removing it from the strip and clears
     * its flag. It then redraws that row in the group list so the check mark goes away, and
     * finally updates the strip's visibility.
     */
    override fun onClicked(view: View, position: Int) {
        val adapter = recentAdapter!!
        val activity = forwardActivity!!
        val conversation = adapter.getData()[position]
        activity.removeChecked(conversation)
        conversation.isSelect = false
        val recentContactAdapter = activity.recentContactAdapter
        // The list adapter is null after the activity's onDestroy; in that case only the strip
        // changes.
        if (recentContactAdapter != null) {
            val indexOf = recentContactAdapter.data.indexOf(conversation)
            recentContactAdapter?.notifyItemChanged(indexOf)
        }
        activity.horizontalVisibility()
    }

    /**
     * Members picker path: the same steps for a GroupMember, redrawing its row in the activity's
     * member list.
     */
    override fun onItemClick(adapter: BaseQuickAdapter<*, *>?, view: View, position: Int) {
        val selectAdapter = selectAdapter!!
        val activity = managersActivity!!
        val selectUser = selectAdapter.data[position] as GroupMember
        activity.removeChecked(selectUser)
        // 修改用户列表
        selectUser.setSelect(false)
        activity.mAdapter.notifyItemChanged(activity.mAdapter.data.indexOf(selectUser))
        activity.horizontalVisibility()
    }
}
