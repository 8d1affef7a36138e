/*
 * Describes one chat message as a flat Gson-mapped record: text or file content, ids for room,
 * sender and receiver, media and file details, a mention list, encryption flags and display names.
 * Every field is a nullable var, so JSON that omits a key leaves that field null, and callers can
 * fill fields in after construction. Each @SerializedName key is the same as its property name, so
 * renaming a Kotlin property keeps the JSON key unchanged.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName
import com.evnovik.im.core.database.User

/**
 * Only route has a default, so Kotlin callers must pass the other 25 arguments. Numeric types
 * differ: fd, isCryptoMessage and cryptoType are Int and timestamp is Long, while duration and
 * fileSize are carried as strings. atModelList nests User objects in the JSON.
 */
data class SingleMessageParam(
        @SerializedName("backId")
        var backId: String?,
        @SerializedName("content")
        var content: String?,
        @SerializedName("roomId")
        var roomId: String?,
        @SerializedName("sender")
        var sender: String?,
        @SerializedName("type")
        var type: String?,
        @SerializedName("receiver")
        var receiver: String?,
        @SerializedName("sourceId")
        var sourceId: String?,
        @SerializedName("duration")
        var duration: String?,
        @SerializedName("fileName")
        var fileName: String?,
        @SerializedName("messageId")
        var messageId: String?,
        @SerializedName("operType")
        var operType: String?,
        @SerializedName("fd")
        var fd: Int?,
        @SerializedName("timestamp")
        var timestamp: Long?,
        @SerializedName("fileSize")
        var fileSize: String?,
        @SerializedName("fileKey")
        var fileKey: String?,
        @SerializedName("atModelList")
        var atModelList: List<User>?,
        @SerializedName("measureInfo")
        var measureInfo: String?,
        @SerializedName("locationInfo")
        var locationInfo: String?,
        @SerializedName("remoteIdentityKey")
        var remoteIdentityKey: String?,
        @SerializedName("isCryptoMessage")
        var isCryptoMessage: Int?,
        @SerializedName("cryptoType")
        var cryptoType:Int?,
        @SerializedName("userName")
        var userName: String?,
        @SerializedName("avatar")
        var avatar: String?,
        @SerializedName("senderName")
        var senderName: String?,
        @SerializedName("senderAvatar")
        var senderAvatar: String?,
        @SerializedName("route")
        var route: String? = null
)
