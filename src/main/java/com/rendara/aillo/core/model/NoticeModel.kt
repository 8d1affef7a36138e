/*
 * Gson-mapped reminder setting with a nullable on/off toggle and a nullable integer reminder type.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class NoticeModel(
    // 备注:  是否打开提醒
    @SerializedName("toggle")
    var toggle: Boolean?,
    // 备注:  提醒类型
    @SerializedName("type")
    var type: Int?
)
