/*
 * Groups trends browsed at one time; both fields default to empty values.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

data class MyTrendsBrowseModel(
    @SerializedName("time")
    var time: String = "", // 浏览时间
    @SerializedName("trendsList")
    var trendsList: MutableList<TrendsModel> = mutableListOf(),
)
