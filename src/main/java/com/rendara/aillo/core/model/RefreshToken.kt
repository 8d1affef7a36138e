/*
 * Gson body holding one nullable refresh token string under the refreshToken key.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class RefreshToken(
    @get:JvmName("getRefreshToken")
    @SerializedName("refreshToken")
    var refreshToken: String? = null
)
