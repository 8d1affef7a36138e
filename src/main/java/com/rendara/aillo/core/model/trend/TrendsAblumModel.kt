/*
 * Gson-mapped group pairing a time string with the trend entries listed under it.
 */
package com.rendara.aillo.core.model.trend

import com.google.gson.annotations.SerializedName

data class TrendsAblumModel(
    @SerializedName("time")
    var time: String = "",

    @SerializedName("trendsList")
    var trendsList: MutableList<TrendsModel> = mutableListOf()
)
