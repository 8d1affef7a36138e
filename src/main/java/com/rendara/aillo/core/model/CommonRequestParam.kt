/*
 * Mutable form of CommonRequest's JSON shape, where data is required and non-null.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class CommonRequestParam(
    @SerializedName("path")
    var path: Long,
    @SerializedName("reqId")
    var reqId: String?,
    @SerializedName("data")
    var data: Any
)
