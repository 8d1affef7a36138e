/*
 * Single-method callback; onUpdateCount hands it one GroupMember per call.
 */
package com.evnovik.im.common.listener

import com.evnovik.im.core.database.GroupMember

interface OnUpdateGroupListener {
    fun onUpdateCount(groupMember: GroupMember)
}
