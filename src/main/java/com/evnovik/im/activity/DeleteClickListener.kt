/*
 * On click, passes a new DeleteMessagesAction to the activity's multiItem method.
 */
package com.evnovik.im.activity

import android.view.View

class DeleteClickListener(val activity: GroupChatActivity) : View.OnClickListener {
    override fun onClick(view: View) {
        activity.multiItem(DeleteMessagesAction(this))
    }
}
