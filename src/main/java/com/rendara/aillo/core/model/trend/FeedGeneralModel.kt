/*
 * Gson maps the JSON keys "id" and "userId" onto these two nullable strings.
 */
package com.rendara.aillo.core.model.trend

import com.google.gson.annotations.SerializedName

data class FeedGeneralModel(
    @SerializedName("id")
    var id: String?,
    @SerializedName("userId")
    var userId: String?
)
