/*
 * Gson-mapped response carrying the account's login status as a nullable integer code.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class LoginStatusResponse(
    // 备注:  账号登录状态
    @SerializedName("status")
    var status: Int?
)
