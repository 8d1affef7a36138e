/*
 * Holds four nullable strings that Gson writes under keys equal to their names; each defaults to
 * an empty string.
 */
package com.rendara.aillo.core.model.trend

import com.google.gson.annotations.SerializedName

data class ReplyTrendsRequestModel(
    @SerializedName("content")
    var content: String? = "",
    @SerializedName("fid")
    var fid: String? = "",
    @SerializedName("receiver")
    var receiver: String? = "",
    @SerializedName("sender")
    var sender: String? = "") {}
