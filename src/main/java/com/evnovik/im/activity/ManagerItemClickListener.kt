/*
 * Routes taps on the two control cells of the group-manager grid to the activity's add or remove
 * flow.
 */
package com.evnovik.im.activity

import android.view.View
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.evnovik.im.core.database.GroupMember

class ManagerItemClickListener(
    private val groupAdapter: ManagerGroupAdapter,
    private val activity: ManagersGroupActivity,
    private val roomId: String?
) : BaseQuickAdapter.OnItemClickListener {

    override fun onItemClick(
        adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int
    ) {

        // Reads from the captured groupAdapter's data, not from the adapter argument. Real members
        // carry neither 1 nor -1, so tapping them does nothing.
        val data: GroupMember =
            groupAdapter.data[position] as GroupMember
        when (data.operating) {
            //减号
            -1 -> {
                activity.dec(groupAdapter, roomId)
            }
            //加号
            1 -> {
                activity.plus(groupAdapter, roomId)
            }
        }
    }
}
