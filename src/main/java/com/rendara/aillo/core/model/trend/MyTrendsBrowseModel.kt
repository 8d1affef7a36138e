/*
 * Gson maps "time" and "trendsList"; with no arguments, both start empty rather than null.
 */
package com.rendara.aillo.core.model.trend

import com.google.gson.annotations.SerializedName

data class MyTrendsBrowseModel(
        @SerializedName("time")
        var time: String = "",
        @SerializedName("trendsList")
        var trendsList: List<TrendsModel> = ArrayList()
)
