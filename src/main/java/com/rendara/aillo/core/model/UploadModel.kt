/*
 * Bundles a file with its upload settings; the first six fields carry Gson keys matching their
 * names, while messageType, isImage, sender and receive have no annotation.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName
import java.io.File

/**
 * Only file must be passed: bucketId and expired default to -1, and the other nullable fields
 * start as null.
 */
data class UploadModel(

    @field:SerializedName("file")
    var file: File?,

    @field:SerializedName("bucketId")
    var bucketId: Int = -1,

    @field:SerializedName("cover")
    var cover: Boolean? = null,

    @field:SerializedName("customId")
    var customId: String? = null,

    @field:SerializedName("expired")
    var expired: Int = -1,

    @field:SerializedName("fileHash")
    var fileHash: String? = null,

    var messageType: MessageType? = null,

    var isImage:Boolean = false,

    var sender:String? = null,

    var receive:String? = null

)
