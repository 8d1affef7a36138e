/*
 * Wraps a single nullable refresh token string for Gson serialization.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class RefreshToken(
    @SerializedName("refreshToken")
    var refreshToken: String? = null
)
