/*
 * Holds one file entry mapped from JSON by Gson; with no defaults, any key missing from the JSON
 * leaves its property null.
 */
package com.rendara.aillo.core.model.trend

import com.google.gson.annotations.SerializedName

data class TrendsPhotoModel(
    @SerializedName("createDate") var createDate: Long?,
    @SerializedName("fileType") var fileType: Int?,
    @SerializedName("fileUrl") var fileUrl: String?,
    @SerializedName("fid") var fid: String?
)
