/*
 * Gson writes fid, receiver and sender as strings that default to empty, and type as an Int that
 * defaults to 1.
 */
package com.rendara.aillo.core.model.trend

import com.google.gson.annotations.SerializedName

data class TrendLikeModel(
    @SerializedName("fid")
    var fid: String? = "",
    @SerializedName("receiver")
    var receiver: String? = "",
    @SerializedName("sender")
    var sender: String? = "",
    @SerializedName("type")
    var type: Int? = 1 ) {}
