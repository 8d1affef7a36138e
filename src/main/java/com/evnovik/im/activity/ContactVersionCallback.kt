/*
 * Receives the loaded contacts, merges them with ContactMerger and saves the merged list through
 * ContactManager, passing ContactVersionLogger to be told when the saved contacts are updated.
 */
package com.evnovik.im.activity

import com.evnovik.contact.ContactManager
import com.evnovik.contact.OnContactsLoadedListener
import com.evnovik.contact.sync.ContactMerger
import com.evnovik.im.core.model.ContactPersonVersionModel

internal object ContactVersionCallback : OnContactsLoadedListener {

    override fun onContactsLoaded(contacts: List<ContactPersonVersionModel>) {
        val mergerContacts = ContactMerger.mergeContacts(contacts)
        ContactManager.getInstance().saveContacts(mergerContacts, ContactVersionLogger)
    }
}
