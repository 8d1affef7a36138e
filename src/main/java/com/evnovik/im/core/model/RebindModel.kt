/*
 * Carries a dial code, a mobile number and an SMS code as nullable Gson-mapped strings.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class RebindModel(
    @SerializedName("dialCode")
    var dialCode: String?,
    @SerializedName("mobile")
    var mobile: String?,
    @SerializedName("smsCode")
    var smsCode: String?
)
