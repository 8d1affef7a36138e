/*
 * Maps push message kinds and data request kinds to Long codes: push kinds use small values, and
 * data requests use 50001, 50002 and 10001.
 */
package com.rendara.aillo.core.model

//这个枚举类定义了一些常用的整数常量，例如消息类型、路径类型和数据请求类型等
enum class Common(val value: Long) {
    //消息类型常量
    PUSH_SINGLE(1),
    PUSH_GROUP_ENCRYPT(2),
    PUSH_GROUP(3),
    All_OFF_LINE_MSG(4),
    PUSH_FILE_ASSISTANT(5),
    PUSH_SOCKET_ACK(7),
    OFFLINE_MSG_SUC(100),
    //请求数据类型常量
    PUSH_CONTACT_DATA(50001),
    GET_RECOMMEND_CONTACT_DATA(50002),
    GET_ROOM_ID(10001)
}
