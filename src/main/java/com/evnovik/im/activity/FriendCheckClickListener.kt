/*
 * Handles taps on rows of the friend list in ChooseLinkmanActivity. A tap on the friend that was
 * passed in only re-checks its checkbox, so that friend cannot be unchecked from the list. Taps on
 * any other row pass the row's checkbox and friend to adapter.sendEvent.
 */
package com.evnovik.im.activity

import android.view.View
import android.widget.CheckBox
import androidx.recyclerview.widget.LinearLayoutManager
import com.evnovik.im.adapter.CryptoFriendListAdapter
import com.evnovik.im.common.widget.index.IndexableAdapter
import com.evnovik.im.core.database.FriendInfo
import com.rendara.bluebean.R

internal class FriendCheckClickListener(
    private val adapter: CryptoFriendListAdapter,
    private val activity: ChooseLinkmanActivity,
    horizontalLinearLayout: LinearLayoutManager
) : IndexableAdapter.OnItemContentClickListener<FriendInfo> {

    override fun onItemClick(
        originView: View,
        currentEntity: Int,
        position: Int,
        indexEntity: FriendInfo
    ) {
        // The tapped row must contain a cbToggle CheckBox, or this cast fails.
        val checkbox = originView.findViewById<View>(R.id.cbToggle) as CheckBox
        if (activity.friend != null) {
            // 传入的好友始终保持选中
            if (activity.friend?.friend_id == indexEntity.friend_id) {
                checkbox.isChecked = true
            } else {
                adapter.sendEvent(
                    originView.findViewById<CheckBox>(
                        R.id.cbToggle
                    ), indexEntity
                )
            }
        } else {
            adapter.sendEvent(
                originView.findViewById<CheckBox>(
                    R.id.cbToggle
                ), indexEntity
            )
        }
    }
}
