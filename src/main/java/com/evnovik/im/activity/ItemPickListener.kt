/*
 * Turns a forward-option pick into a ForwardPickAction run through the click listener's multiItem.
 * Pick 0 first converts the message list with MessageHelper.handlerCollectionMessage and forwards
 * the result only when it is not null; any other pick forwards the original list to
 * ForwardLinkActivity unchanged.
 */
package com.evnovik.im.activity

import com.evnovik.im.core.database.ChatMessage
import com.evnovik.im.helper.ChatHelper
import com.evnovik.im.helper.MessageHelper

class ItemPickListener(
    private val clickListener: MultiSelectClickListener,
    private val msgList: ArrayList<ChatMessage>
) : ChatHelper.OnItemPickListener {
    override fun pick(i: Int) {
        this.clickListener.multiItem(ForwardPickAction(i))
    }

    inner class ForwardPickAction(private val which: Int) : () -> Unit {
        override fun invoke() {
            if (which != 0) {
                ForwardLinkActivity.start(clickListener.host, this@ItemPickListener.msgList)
            } else {
                val handlerCollectionMessage = MessageHelper.handlerCollectionMessage(
                    this@ItemPickListener.msgList,
                    this@ItemPickListener.clickListener.sendUtils!!
                )
                handlerCollectionMessage?.run {
                    ForwardLinkActivity.start(this@ItemPickListener.clickListener.host, this)
                }
            }
        }
    }
}
