/*
 * Pairs QR content with a type for Gson.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * type becomes "qrLogin" when the caller omits it; an explicit null stays null.
 */
data class QRCodeLoginModel(
    @SerializedName("content")
    var content:String?,
    @SerializedName("type")
    var type:String?="qrLogin"
)
