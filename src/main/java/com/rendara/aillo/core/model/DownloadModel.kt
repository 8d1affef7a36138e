package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

/**
 * 下载文件model
 */
data class DownloadModel(
    @SerializedName("type")
    var type: Boolean?,
    @SerializedName("userFileId")
    var userFileId: Long?,
    @SerializedName("filePath")
    var filePath: String?,
    @SerializedName("fileName")
    var fileName: String?,
    @SerializedName("height")
    var height: Int? = null,
    @SerializedName("width")
    var width: Int? = null,
    @SerializedName("quality")
    var quality: Float? = null,
    @SerializedName("scale")
    var scale: Double? = null,
)
