/*
 * Does nothing when invoked; DeleteMessagesAction passes it for all other messages.
 */
package com.evnovik.im.activity

object EmptyDeleteCallbackSecond : () -> Unit {
    override fun invoke() {

    }
}
