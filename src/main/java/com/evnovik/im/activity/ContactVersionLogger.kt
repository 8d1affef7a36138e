/*
 * Final step of the contact load chain: it only logs how many contacts were updated, under the tag
 * phoneNum.
 */
package com.evnovik.im.activity

import android.util.Log
import com.evnovik.contact.OnContactsUpdateListener
import com.evnovik.im.core.model.ContactPersonVersionModel

internal object ContactVersionLogger : OnContactsUpdateListener {
    override fun onContactsUpdated(updated: List<ContactPersonVersionModel>) {
        Log.d("phoneNum", "联系人 运算完毕" + updated.size)
    }
}
