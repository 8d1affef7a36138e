/*
 * Tracks one media item's url, whether it is uploaded, and its uploadUrl, mapped by Gson.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TrendsUploadModel(
    @SerializedName("url")
    var url: String? = "",
    @SerializedName("isUpload")
    var isUpload: Boolean? = false,
    @SerializedName("uploadUrl")
    var uploadUrl: String? = ""
): Serializable
