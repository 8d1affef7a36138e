/*
 * Single-method callback; onUpdateCount hands it one FriendInfo per call.
 */
package com.evnovik.im.common.listener

import com.evnovik.im.core.database.FriendInfo

interface OnUpdateFriendListener {
    fun onUpdateCount(frindInfo: FriendInfo)
}
