/*
 * Gson-mapped payload carrying a dial code, mobile number and integer type, all nullable.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class VerifyCodeModel(
    @SerializedName("dialCode")
    var dialCode: String?,
    @SerializedName("mobile")
    var mobile: String?,
    @SerializedName("type")
    var type: Int?
)
