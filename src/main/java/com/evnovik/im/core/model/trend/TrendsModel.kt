/*
 * Describes one trend post as read from JSON by Gson, and lets a multi-item list adapter choose a
 * view type from it. getItemType returns fileType unchanged, so the companion values IMG_TYPE 0
 * and VIDEO_TYPE 1 match the image and video codes noted on that field. Implementing Serializable
 * lets a post go through Java serialization.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName
import com.chad.library.adapter.base.entity.MultiItemEntity
import java.io.Serializable
import java.util.Calendar

/**
 * An object built without these values gets createDate set to the current time in milliseconds and
 * updateDate set to 0.
 */
data class TrendsModel(
    @SerializedName("avatar")
    var avatar: String? = "",
    @SerializedName("commentNum")
    var commentNum: Int = 0,
    @SerializedName("content")
    var content: String? = "",
    @SerializedName("createDate")
    var createDate: Long? = Calendar.getInstance().timeInMillis,
    @SerializedName("fid")
    var fid: String? = null,
    @SerializedName("fileUrl")
    var fileUrl: String? = "",
    @SerializedName("id")
    var id: String? = "",
    @SerializedName("likeNum")
    var likeNum: Int = 0,
    @SerializedName("locationInfo")
    var locationInfo: String? = "",
    @SerializedName("readFlag")
    var readFlag: Boolean? = false,
    @SerializedName("receiver")
    var receiver: String? = "",
    @SerializedName("sender")
    var sender: String? = "",
    @SerializedName("updateDate")
    var updateDate: Long? = 0,
    @SerializedName("userName")
    var userName: String? = "",
    @SerializedName("likeTag")
    var likeTag: Boolean? = false,
    @SerializedName("privacyType")
    var privacyType: Int? = 0,          //  0公开；1私密
    @SerializedName("visible")
    var visible: Boolean? = false,   // 自己是否可见
    @SerializedName("fileType")
    var  fileType: Int = 0,  // 0 图片，1视频
    @SerializedName("sex")
    var sex: Int = 0,
    @SerializedName("uid")
    var uid: Int = 0
) : MultiItemEntity, Serializable {

    companion object {
        val IMG_TYPE : Int = 0
        /**
         * The setter is private, so only code inside this class can change VIDEO_TYPE.
         */
        var VIDEO_TYPE : Int = 1
            private set
    }

    override fun getItemType(): Int {
        // A fileType other than 0 or 1 is passed through as is and becomes the view type.
        return fileType
    }

}
