/*
 * Draws each GroupMember as a grid cell. An operating value of 1 shows the add icon and -1 shows
 * the delete icon, both with an empty name. Any other value shows the member's own avatar and
 * showName.
 */
package com.rendara.bluebean

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.rendara.aillo.common.ext.loadAvatar
import com.rendara.aillo.core.database.GroupMember

class ManagerGroupAdapter(layoutResId: Int = R.layout.item_managers_group) : BaseQuickAdapter<GroupMember, BaseViewHolder>(layoutResId) {
    override fun convert(helper: BaseViewHolder, item: GroupMember) {
        val view = helper.getView<ImageView>(R.id.ivAvatar)
        // The name is cleared on purpose because view holders are reused, so a cell that last
        // showed a member would otherwise keep that member's name.
        if (item.operating ==1){
            helper.setText(R.id.tvName,"")
            view.loadAvatar(R.drawable.add_member_icon)
        } else if (item.operating ==-1){
            view.loadAvatar(R.drawable.delete_member_icon)
            helper.setText(R.id.tvName,"")
        } else{
            view.loadAvatar(item.avatar)
            helper.setText(R.id.tvName,item.showName)
        }
    }

}
