/*
 * On click, passes a new FavoriteMessagesAction to the activity's multiItem method.
 */
package com.evnovik.im.activity

import android.view.View

class FavoriteClickListener(val activity: GroupChatActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.multiItem(FavoriteMessagesAction(this))
    }
}
