package com.evnovik.im.core.model

/**
 * 消息已读信息集合
 *
 * @param finalTotal 最终展示的阅读数量
 * @param realTotal 真实阅读数量
 * @param rtcTotal 阅读数量
 */
data class ReadCountModel(
    var finalTotal: Int,
    var realTotal: Int,
    var rtcTotal: Int
)
