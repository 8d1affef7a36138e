/*
 * Supplies a new MembersGroupAdapter for the activity's lazy candidate-list property.
 */
package com.evnovik.im.activity

import com.evnovik.im.adapter.MembersGroupAdapter

internal object MembersAdapterFactory : () -> MembersGroupAdapter {
    override fun invoke() = MembersGroupAdapter()
}
