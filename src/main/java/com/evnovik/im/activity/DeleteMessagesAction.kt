/*
 * Calls deleteMessage once for each entry returned by the adapter's getMultiData, in list order,
 * passing that entry's index.
 */
package com.evnovik.im.activity

class DeleteMessagesAction(private val listener: DeleteClickListener) : () -> Unit {
    override fun invoke() {
        val list = listener.activity.chatAdapter.getMultiData()
        val listSize = list.size
        for (i: Int in 0 until listSize) {
            // The last entry gets EmptyDeleteCallbackFirst and every other entry gets
            // EmptyDeleteCallbackSecond; with three entries, 0 and 1 get Second and 2 gets First.
            if (i == list.size - 1) {
                listener.activity.deleteMessage(list.get(i).index, EmptyDeleteCallbackFirst)
            } else {
                listener.activity.deleteMessage(list.get(i).index, EmptyDeleteCallbackSecond)
            }
        }
    }
}
