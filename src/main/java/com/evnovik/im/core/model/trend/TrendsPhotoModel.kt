/*
 * Holds one photo entry of a trend, filled by Gson from the JSON keys named in the SerializedName
 * annotations.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

/**
 * No property has a default, so Gson leaves any key missing from the JSON as null.
 */
data class TrendsPhotoModel(
    //生成时间
    @SerializedName("createDate")
    var createDate: Long?,

    //文件类型
    @SerializedName("fileType")
    var fileType: Int?,

    //服务器返回的地址
    @SerializedName("fileUrl")
    var fileUrl: String?,

    //发送照片流水号
    @SerializedName("fid")
    var fid: String?
)
