/*
 * Holds one nested reply, mapped from JSON by Gson and Serializable for passing around. It names
 * the sender and receiver by id and name, and the sender also by avatar.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * No property has a default, so Kotlin callers must pass all twelve values, even if some are null.
 */
data class TrendsReplySubModel(
    @SerializedName("cid")
    var cid: String?,
    @SerializedName("content")
    var content: String?,
    @SerializedName("createDate")
    var createDate: Long?,
    @SerializedName("fid")
    var fid: String?,
    @SerializedName("id")
    var id: String?,
    @SerializedName("receiver")
    var receiver: String?,
    @SerializedName("receiverName")
    var receiverName: String?,
    @SerializedName("replied")
    var replied: String?,
    @SerializedName("sender")
    var sender: String?,
    @SerializedName("senderAvatar")
    var senderAvatar: String?,
    @SerializedName("senderName")
    var senderName: String?,
    @SerializedName("updateDate")
    var updateDate: Long?,
) : Serializable
