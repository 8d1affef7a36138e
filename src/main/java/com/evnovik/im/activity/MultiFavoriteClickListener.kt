/*
 * Once multi-select ends, adds every selected message to favorites in a single call. The cast
 * throws unless the adapter's multiData is an ArrayList.
 */
package com.evnovik.im.activity

import android.view.View
import com.evnovik.im.core.database.ChatMessage

internal class MultiFavoriteClickListener(private val activity: ChatActivity) : View.OnClickListener {

    override fun onClick(v: View) {
        activity.multiItem {
            val multiData = activity.chatAdapter.multiData
            activity.addFavorite(multiData as ArrayList<ChatMessage>)
        }
    }
}
