/*
 * Like CommonRequest, but its fields can be reassigned and data must always be set.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class CommonRequestParam(
    @SerializedName("path")
    var path: Long,
    @SerializedName("reqId")
    var reqId: String?,
    @SerializedName("data")
    var data: Any
)
