/*
 * Gson writes these seven fields under keys equal to their names, including two string lists,
 * fileUrl and userSet.
 */
package com.rendara.aillo.core.model.trend

import com.google.gson.annotations.SerializedName

/**
 * Nullable fields default to empty strings, empty lists, 1 or 0; only fileType is a non-null Int,
 * defaulting to 0.
 */
data class TrendPostRequestModel(
    @SerializedName("content")
    var content: String? = "",
    @SerializedName("fileUrl")
    var fileUrl: List<String>? = arrayListOf(),
    @SerializedName("locationInfo")
    var locationInfo: String? = "",
    @SerializedName("privacyType")
    var privacyType: Int? = 1,
    @SerializedName("sender")
    var sender: Long? = 0,
    @SerializedName("userSet")
    var userSet: List<String>? = arrayListOf(),
    @SerializedName("fileType")
    var fileType: Int = 0 ) {}
