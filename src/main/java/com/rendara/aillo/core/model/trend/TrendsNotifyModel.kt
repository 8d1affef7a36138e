/*
 * Holds one record with sender, receiver, content, read-state and timestamp fields, mapped to and
 * from JSON by Gson through the key named in each SerializedName annotation; every property is
 * nullable and mutable, so parsed values may be null and can be changed after parsing.
 */
package com.rendara.aillo.core.model.trend

import com.google.gson.annotations.SerializedName

/**
 * Because every constructor parameter has a default, Kotlin also emits a no-argument constructor,
 * so Gson keeps these defaults for keys missing from the JSON, while an explicit JSON null still
 * sets null.
 */
data class TrendsNotifyModel (
    @SerializedName("content") var content: String? = "",
    @SerializedName("createDate") var createDate: Long? = 0,
    @SerializedName("deleted") var deleted: Boolean? = false,
    @SerializedName("fid") var fid: String? = "",
    @SerializedName("id") var id: String? = "",
    @SerializedName("previewUrl") var previewUrl: String? = "",
    @SerializedName("readFlag") var readFlag: Boolean? = false,
    @SerializedName("receiver") var receiver: String? = "",
    @SerializedName("receiverName") var receiverName: String? = "",
    @SerializedName("replied") var replied: String? = "",
    @SerializedName("sender") var sender: String? = "",
    @SerializedName("senderAvatar") var senderAvatar: String? = "",
    @SerializedName("senderName") var senderName: String? = "",
    @SerializedName("type") var type: Int? = 0,
    @SerializedName("typeId") var typeId: String? = "",
    @SerializedName("parentId") var parentId: String? = "",
    @SerializedName("updateDate") var updateDate: Long? = 0,
    @SerializedName("feedContent") var feedContent: String? = ""
)
