/*
 * Gson-serialized report payload with nullable complaint text, friend id and integer type.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class ReportModel(
    @SerializedName("complaint")
    var complaint: String?,
    @SerializedName("friendId")
    var friendId: String?,
    @SerializedName("type")
    var type: Int?
)
