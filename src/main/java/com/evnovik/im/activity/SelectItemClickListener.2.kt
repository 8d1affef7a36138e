package com.evnovik.im.activity

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.adapter.ManagersSelectAdapter
import com.evnovik.im.core.database.GroupMember

/**
 * Tapping a chip in the strip deselects that member there and in the main list.
 */
internal class SelectItemClickListener(private val selectAdapter: ManagersSelectAdapter, private val activity: ManagersPlusActivity) : BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
        val selectUser = selectAdapter.data[position] as GroupMember
        activity.removeChecked(selectUser)
        // 修改用户列表
        selectUser.setSelect(false)
        // Only the one row is refreshed, located by its position in the main adapter's data.
        activity.mAdapter.notifyItemChanged(activity.mAdapter.data.indexOf(selectUser))
        activity.horizontalVisibility()
    }
}
