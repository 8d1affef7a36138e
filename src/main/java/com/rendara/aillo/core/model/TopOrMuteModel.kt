/*
 * Carries a nullable room id and type string, serialized by Gson under keys matching their names.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class TopOrMuteModel(

    @field:SerializedName("roomId")
    var roomId: String?,

    @field:SerializedName("type")
    var type: String?
)
