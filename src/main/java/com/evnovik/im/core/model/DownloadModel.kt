/*
 * Describes a download for Gson: a Boolean type flag, a user file id, a path and a name, plus
 * optional height, width, quality and scale.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * Only the last four parameters default to null, so every constructor call must still pass the
 * first four.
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
        var scale: Double? = null
)
