/*
 * Lists QR code kinds, each pairing a type prefix string with a label.
 */
package com.evnovik.im.core.model

enum class QRCodeStrategyEnum(var type: String, var nameType: String) {
    // 好友二维码
    Friend("AilloFriend&", "好友模块"),

    // 群二维码
    Group("AilloGroup&", "群聊模块"),

    // 登录二维码
    Login("AilloLogin&", "多端登录")
}
