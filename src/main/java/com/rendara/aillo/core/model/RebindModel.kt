/*
 * Maps the JSON dialCode, mobile and smsCode strings to nullable fields through Gson annotations.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class RebindModel(
    @SerializedName("dialCode")
    var dialCode:String?,

    @SerializedName("mobile")
    var mobile:String?,

    @SerializedName("smsCode")
    var smsCode:String?
)
