/*
 * Gson-mapped payload pairing a nullable room id with a nullable type string.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class TopOrMuteModel(
    @SerializedName("roomId")
    var roomId: String?,
    @SerializedName("type")
    var type: String?
)
