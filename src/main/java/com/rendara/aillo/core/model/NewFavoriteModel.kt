/*
 * Gson-mapped record of a message saved as a favorite, with its id, sender, type and source room,
 * plus optional file, location or measure details.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

/**
 * fileSize and duration are declared as strings, while roomType is the only numeric field; all
 * fields are nullable.
 */
data class NewFavoriteModel(
    @SerializedName("duration")
    var duration: String?,
    // 备注:   文件名称
    @SerializedName("fileName")
    var fileName: String?,
    // 备注:   文件大小
    @SerializedName("fileSize")
    var fileSize: String?,
    @SerializedName("locationInfo")
    var locationInfo: String?,
    @SerializedName("measureInfo")
    var measureInfo: String?,
    // 备注:    消息ID
    @SerializedName("msgId")
    var msgId: String?,
    // 备注:     消息来源房间类型
    @SerializedName("roomType")
    var roomType: Int?,
    // 备注:     消息发送者
    @SerializedName("sender")
    var sender: String?,
    @SerializedName("sourceId")
    var sourceId: String?,
    // 备注:     消息类型
    @SerializedName("type")
    var type: String?
)
