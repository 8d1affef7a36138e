package com.evnovik.im.core.model

/**
 * 输入状态实体类
 *
 * @property roomId String 房间号
 * @property receiver String 接收者
 * @property inTheInput Int 输入状态
 */
data class InputModel(
    val roomId: String,
    val receiver: String,
    val inTheInput: Int)
