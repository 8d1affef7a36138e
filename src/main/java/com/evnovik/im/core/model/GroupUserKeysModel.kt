package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * 群成员用户 id 实体
 *
 * @property oppositeId 对方用户 id 列表
 */

data class GroupUserKeysModel(
    @SerializedName("oppositeId")
    var oppositeId: List<Long>?)
