/*
 * Gson-mapped fields of a system message's detail. Every field can be null, and type defaults to
 * null when built in code.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class ChatSystemDetailModel(
    @SerializedName("content")
    var content: String?,
    @SerializedName("id")
    var id: String?,
    @SerializedName("title")
    var title: String?,
    @SerializedName("publishStatus")
    var publishStatus: Boolean?,
    @SerializedName("type")
    var type: String? = null
)
