/*
 * Describes one reply on a trend, mapped from JSON by Gson and Serializable so it can be passed
 * whole. Its nested replies come as a paged ReplyList of TrendsReplySubModel rows, and one more
 * sub-reply can sit in feedReplyModel.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

import java.io.Serializable
import java.util.ArrayList

/**
 * Every property is nullable but has a default, so a no-argument Kotlin call gives empty strings,
 * zero numbers and an empty ReplyList. hasExpand is read from the JSON key isExpand.
 */
data class TrendsReplyModel(
    @SerializedName("avatar")
    var avatar: String? = "",
    @SerializedName("content")
    var content: String? = "",
    @SerializedName("createDate")
    var createDate: Long? = 0,
    @SerializedName("fid")
    var fid: String? = "",
    @SerializedName("id")
    var id: String? = "",
    @SerializedName("receiver")
    var receiver: String? = "",
    @SerializedName("replyList")
    var replyList: ReplyList? = ReplyList(),
    @SerializedName("sender")
    var sender: String? = "",
    @SerializedName("updateDate")
    var updateDate: Long? = 0,
    @SerializedName("userName")
    var userName: String? = "",
    @SerializedName("replyNum")
    var replyNum: Int? = 0,
    @SerializedName("feedReplyModel")
    var feedReplyModel: TrendsReplySubModel? = null,
    @SerializedName("isExpand")
    var hasExpand: Boolean? = false,
) : Serializable {
    /**
     * One page of nested replies; the defaults are page 1 of 10 pages, no rows and a total of 0.
     */
    data class ReplyList(
        @SerializedName("pageNo")
        var pageNo: Int? = 1,
        @SerializedName("pages")
        var pages: Int? = 10,
        @SerializedName("rows")
        var rows: MutableList<TrendsReplySubModel>? = ArrayList(),
        @SerializedName("total")
        var total: Int? = 0,
    ) : Serializable
}
