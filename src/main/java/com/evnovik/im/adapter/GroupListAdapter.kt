/*
 * Binds a list of GroupInfo rows into the item_group layout: each row gets a group avatar, a name
 * with the member count appended when positive, and an encryption icon. Rows come from getData()
 * of the base adapter, and the two comparison overrides decide how list updates are matched.
 */
package com.evnovik.im.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evnovik.im.R
import com.evnovik.im.base.BaseRecyclerViewAdapter
import com.evnovik.im.common.ext.inflate
import com.evnovik.im.common.ext.loadGroupAvatar
import com.evnovik.im.common.ext.setBoldText
import com.evnovik.im.common.widget.RoundImageView
import com.evnovik.im.core.database.GroupInfo

class GroupListAdapter : BaseRecyclerViewAdapter<GroupInfo, GroupListAdapter.ViewHolder>() {

    inner class ViewHolder(itemView: View) : BaseViewHolder(itemView)

    /**
     * 比较两个对象是否相等
     */
    override fun areItemsTheSame(oldItem: GroupInfo?, newItem: GroupInfo?): Boolean {
        /**
         * Items count as the same only when the whole GroupInfo objects are equal, so the match
         * uses data-class or reference equality rather than an id.
         */
        return oldItem == newItem
    }

    /**
     * 比较两个对象的roomId
     */
    override fun areContentsTheSame(oldItem: GroupInfo?, newItem: GroupInfo?): Boolean {
        // Compares only roomId; two null items give null == null and count as equal.
        return oldItem?.roomId == newItem?.roomId
    }

    /**
     * 创建视图
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_group))
    }

    /**
     * 绑定视图
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.run {
            val groupInfo = getData()[position]
            // Any exception thrown while loading the avatar is caught here, so the name and icon
            // below are still bound.
            try {
                if (groupInfo.avatar != null) {
                    // A null avatar falls through to the else branch, so loadGroupAvatar always
                    // receives a non-null string.
                    findViewById<RoundImageView>(R.id.ivAvatar).loadGroupAvatar(groupInfo.avatar ?: "")
                } else {
                    findViewById<RoundImageView>(R.id.ivAvatar).loadGroupAvatar("")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // For example, name "Team" with memberCount 5 shows "Team(5)", while memberCount 0
            // shows "Team", or "" when the name is null.
            val name = if (groupInfo.memberCount > 0) {
                "${groupInfo.name}(${groupInfo.memberCount})"
            } else {
                groupInfo.name ?: ""
            }
            // The lock icon is shown only when isEncrypt is exactly 1; any other value hides it
            // without keeping its space.
            findViewById<ImageView>(R.id.ivCryptoIcon).visibility = if 
                (groupInfo.isEncrypt == 1) View.VISIBLE else View.GONE
            // The name view's selected state mirrors the encryption flag, so a state-based
            // drawable or colour can tell encrypted groups apart.
            findViewById<TextView>(R.id.item_group_tv_name).isSelected = groupInfo.isEncrypt == 1
            findViewById<TextView>(R.id.item_group_tv_name).setBoldText(true)
            findViewById<TextView>(R.id.item_group_tv_name).text = name
        }
    }
}
