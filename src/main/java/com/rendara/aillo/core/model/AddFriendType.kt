/*
 * Each add-friend channel carries an integer code, 0 to 4, and a display label.
 */
package com.rendara.aillo.core.model

enum class AddFriendType(var type: Int, var nameType: String) {
    Mobile(0, "手机号"),
    UID(1, "ID"),
    Group(2, "群聊"),
    QRCode(3, "二维码"),
    Card(4,"名片");
}
