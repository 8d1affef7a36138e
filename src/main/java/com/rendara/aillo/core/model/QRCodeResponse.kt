/*
 * Maps the JSON urlHead and uri strings to nullable fields through Gson.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class QRCodeResponse(
    @SerializedName("urlHead")
    var urlHead: String?,

    @SerializedName("uri") var uri: String?,
)
