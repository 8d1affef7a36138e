/*
 * Gson-mapped pair of a room id and integer isForbidAdd value.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class ForbidModel(
    @SerializedName("roomId")
    var roomId: Long?,
    @SerializedName("isForbidAdd")
    var isForbidAdd: Int?
)
