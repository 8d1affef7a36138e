/*
 * Wraps a single nullable oneTimeKeyCount integer that Gson reads from JSON.
 */
package com.evnovik.im.core.response

import com.google.gson.annotations.SerializedName

data class OneTimeKeyCountResponse(
    @SerializedName("oneTimeKeyCount")
    var oneTimeKeyCount: Int?,
)
