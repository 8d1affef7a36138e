package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName
import java.io.File

/**
 * The annotated keys equal the field names, and Gson serializes the unannotated fields too. A -1
 * default is still sent, while null fields are left out.
 */
data class UploadModel(
    @SerializedName("file")
    var file: File?,
    @SerializedName("bucketId")
    var bucketId: Int = -1,
    @SerializedName("cover")
    var cover: Boolean? = null,
    @SerializedName("customId")
    var customId: String? = null,
    @SerializedName("expired")
    var expired: Int = -1,
    @SerializedName("fileHash")
    var fileHash: String? = null,

    var messageType: MessageType? = null,
    var isImage: Boolean = false,
    var sender: String? = null,
    var receive: String? = null,
    var tag: String? = null

) {
    /** The names the chat, favorite, share and long-text uploads use: the message type, its sender and receiver, and the message's backId as tag. */
    constructor(file: File?, type: MessageType? = null, uploadType: MessageType? = null, _messageType: MessageType? = null, sender: String? = null, userId: String? = null, receiver: String? = null, target: String? = null, backId: String? = null) :
        this(file, messageType = type ?: uploadType ?: _messageType, sender = sender ?: userId, receive = receiver ?: target, tag = backId)
}
