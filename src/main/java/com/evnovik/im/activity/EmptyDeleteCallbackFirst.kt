/*
 * Does nothing when invoked; DeleteMessagesAction passes it for the last message.
 */
package com.evnovik.im.activity

object EmptyDeleteCallbackFirst : () -> Unit {
    override fun invoke() {

    }
}
