/*
 * Holds a nullable isNewFlag and a nullable count, both read by Gson from JSON.
 */
package com.evnovik.im.core.response

import com.google.gson.annotations.SerializedName

data class ReadFlagResponse(
    @SerializedName("isNewFlag")
    var isNewFlag: Boolean?,
    @SerializedName("count")
    var count: Int?,
)
