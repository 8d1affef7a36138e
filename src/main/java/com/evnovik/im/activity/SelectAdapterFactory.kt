/*
 * Supplies a new ManagersSelectAdapter for the activity's lazy selection-strip property.
 */
package com.evnovik.im.activity

import com.evnovik.im.adapter.ManagersSelectAdapter

internal object SelectAdapterFactory : () -> ManagersSelectAdapter {
    override fun invoke() = ManagersSelectAdapter()
}
