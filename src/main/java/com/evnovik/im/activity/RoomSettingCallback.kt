/*
 * Handles the server room settings used in IndexActivity's full sync. A non-empty list becomes
 * local records, after which the message fragment's conversations are refreshed; an empty list is
 * ignored.
 */
package com.evnovik.im.activity

import com.evnovik.im.common.utils.GenerateRecordUtils
import com.evnovik.im.core.database.RoomSettingRecords
import com.evnovik.im.core.listener.BaseRequestCallback

internal class RoomSettingCallback(private val activity: IndexActivity) : BaseRequestCallback<List<RoomSettingRecords>>() {
    override fun onSuccess(data: List<RoomSettingRecords>) {
        if (data.isNotEmpty()) {
            GenerateRecordUtils.generateRoomSettingInit(activity, data) { activity.messageFragment.updateConversation() }
        }
    }
}
