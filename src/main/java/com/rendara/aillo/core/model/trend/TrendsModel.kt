/*
 * Holds one trend entry read by Gson from the JSON keys given in each @SerializedName, and is
 * Serializable so a whole entry can be passed around. It serves a multi-item list adapter by
 * reporting fileType as its item type, and an expandable text view by storing its expand or
 * collapse status.
 */
package com.rendara.aillo.core.model.trend

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.ctetin.expandabletextviewlibrary.app.StatusType
import com.ctetin.expandabletextviewlibrary.model.ExpandableStatusFix
import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.Calendar

/**
 * Every parameter has a default, so an instance can be built with no arguments.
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
    var privacyType: Int? = 0,

    @SerializedName("visible")
    var visible: Boolean? = false,

    @SerializedName("fileType")
    var fileType: Int = IMG_TYPE,

    @SerializedName("sex")
    var sex: Int = 0,

    @SerializedName("uid")
    var uid: Int = 0,

    // Nullable because Gson may leave it unset; exposed through the interface accessors below
    @SerializedName("status")
    private var status: StatusType? = StatusType.STATUS_EXPAND,
) :
    MultiItemEntity, ExpandableStatusFix, Serializable {

    companion object {
        /**
         * Value 0; also the default fileType, so untyped entries count as images.
         */
        val IMG_TYPE: Int = 0

        /**
         * Value 1; only the companion can reassign it.
         */
        var VIDEO_TYPE = 1
            private set
    }

    /**
     * The !! throws NullPointerException if status has been left null.
     */
    override fun getStatus(): StatusType {
        return status!!
    }

    /**
     * Takes a non-null value, so this setter cannot put status back to null.
     */
    override fun setStatus(status: StatusType) {
        this.status = status
    }

    /**
     * Returns fileType unchanged, e.g. 1 when it equals VIDEO_TYPE.
     */
    override fun getItemType(): Int {
        return fileType
    }
}
