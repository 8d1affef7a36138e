package com.evnovik.im.push

import com.umeng.message.entity.UMessage

/**
 * What PushHelper reports: the device token (or why there is none) and each push, split into
 * notifications, pass-through messages and notification taps.
 */
interface PushListener {
    fun successRegister(token: String)

    fun failRegister(reason: String)

    fun notification(uMessage: UMessage)

    fun transmission(uMessage: UMessage)

    fun notificationClick(uMessage: UMessage)
}
