/*
 * Handles touches on a friend row's CheckBox for CryptoFriendListAdapter: on finger release it
 * asks the adapter to flip that friend's selection, using the shared chosen holder to skip the
 * friend preselected by the activity.
 */
package com.evnovik.im.adapter

import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import com.evnovik.im.R
import com.evnovik.im.activity.ChooseLinkmanActivity
import com.evnovik.im.core.database.FriendInfo
import kotlin.jvm.internal.Ref

internal class CheckToggleTouchListener(
    private val chosen: Ref.ObjectRef<FriendInfo?>,
    private val adapter: CryptoFriendListAdapter,
        v: View,
    private val info: FriendInfo,
    ) : View.OnTouchListener {

    // Toggles only inside ChooseLinkmanActivity; the preselected friend cannot be toggled
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event!!.action == MotionEvent.ACTION_UP) {
            if (v!!.context is ChooseLinkmanActivity) {
                if (chosen.element != null) {
                    if (chosen.element!!.friend_id != info.friend_id) {
                        adapter.sendEvent(v.findViewById(R.id.cbToggle), info)
                    }
                } else {
                    adapter.sendEvent(v.findViewById(R.id.cbToggle), info)
                }
            }
        }
        // Returning true consumes every touch, so the CheckBox never toggles itself and sendEvent
        // is the only path that changes its state.
        return true
    }
}
