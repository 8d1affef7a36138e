/*
 * Holds one time label and the trend items grouped under it, read from the JSON keys time and
 * trendsList.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

data class TrendsAblumModel(
    @SerializedName("time")
    var time : String = "",
    @SerializedName("trendsList")
    var trendsList : MutableList<TrendsModel> = mutableListOf()
)
