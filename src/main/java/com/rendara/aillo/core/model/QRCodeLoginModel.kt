/*
 * Maps the JSON content and type strings, and type defaults to "qrLogin" when the constructor
 * leaves it out.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class QRCodeLoginModel(
    @SerializedName("content")
    var content: String?,
    @SerializedName("type") var type: String? = "qrLogin"
)
