/*
 * Request body for publishing a post with text, file URLs, location, privacy type and the user ids
 * that privacy setting covers.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

/**
 * sender is numeric, defaulting to 0; fileType alone is non-nullable.
 */
data class TrendPostRequestModel(

    @SerializedName("content")
    var content: String? = "", // 帖子内容

    @SerializedName("fileUrl")
    var fileUrl: MutableList<String?>? = mutableListOf(), // 附加文件

    @SerializedName("locationInfo")
    var locationInfo: String? = "", // 地理位置

    @SerializedName("privacyType")
    var privacyType: Int? = 1, // 权限类型

    @SerializedName("sender")
    var sender: Long? = 0, // 发布用户id

    @SerializedName("userSet")
    var userSet: MutableList<String?>? = mutableListOf(), // 部分可见/ 不给谁看，编号

    @SerializedName("fileType")
    var fileType: Int = 0
)
