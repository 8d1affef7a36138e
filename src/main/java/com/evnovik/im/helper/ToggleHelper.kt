/*
 * Decides whether notifications and call alerts should show, from per-room mute settings, the
 * app's foreground state and two preference switches that read as true when never set.
 */
package com.evnovik.im.helper

import com.evnovik.im.application.MyApplication
import com.evnovik.im.common.constants.Constants
import com.evnovik.im.common.utils.SharedPreferencesHelper
import com.evnovik.im.core.database.dao.RoomSettingHelper

object ToggleHelper {

    /**
     * A null id, or a room with no setting or no flag, gives false.
     */
    fun isMute(id: String? = ""): Boolean = id?.let { RoomSettingHelper.getRoomSetting(it)?.shieldFlag?.toBoolean() } ?: false

    val toggle: Boolean
        get() {
            return SharedPreferencesHelper.getBoolean(MyApplication.getContext(), Constants.NOTIFICATION_ALL_TOGGLE, true)
        }

    val rtcToggle: Boolean
        get() {
            return SharedPreferencesHelper.getBoolean(MyApplication.getContext(), Constants.NOTIFICATION_RTC_TOGGLE, true)
        }

    // 是否接收提示信息
    fun isShowMessage(): Boolean {
        return !MyApplication.isForeground() && toggle
    }

    // 是否接收提示信息
    fun isShowRtcMessage(): Boolean {
        // Unlike isShowMessage, when the call switch is off the alert still shows while the app is
        // in the foreground.
        if (rtcToggle) return true
        return MyApplication.isForeground()
    }
}
