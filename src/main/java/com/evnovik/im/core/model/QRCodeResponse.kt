/*
 * Carries a urlHead and uri mapped from JSON by Gson, both nullable.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class QRCodeResponse(
    @SerializedName("urlHead")
    var urlHead:String?,
    @SerializedName("uri")
    var uri:String?
)
