/*
 * When the contact permissions are granted, starts a ContactLoader on a new thread that reports to
 * ContactVersionCallback; a denial does nothing.
 */
package com.evnovik.im.activity

import com.evnovik.contact.ContactLoader
import io.reactivex.functions.Consumer

internal object ContactPermissionConsumer : Consumer<Boolean> {
    override fun accept(granted: Boolean) {
        if (granted) {
            val loader = ContactLoader(ContactVersionCallback)
            Thread(loader).start()
        }
    }
}
