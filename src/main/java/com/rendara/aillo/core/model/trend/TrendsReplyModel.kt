/*
 * Holds one reply in a trend's comment thread, mapped from JSON by Gson. The top-level reply
 * carries a page of nested sub-replies in replyList, plus an optional single feedReplyModel. Every
 * property is nullable and has a default, so Kotlin generates a no-argument constructor and keys
 * missing from the JSON keep these defaults.
 */
package com.rendara.aillo.core.model.trend

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The property hasExpand is read from and written to the JSON key isExpand. Java serialization
 * needs every field type to be Serializable, which holds for ReplyList and TrendsReplySubModel.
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


): Serializable {
    /**
     * An unfilled instance reads as pageNo 1 of 10 pages, with total 0 and an empty rows list.
     */
    data class ReplyList(
        @SerializedName("pageNo")
        var pageNo: Int? = 1,

        @SerializedName("pages")
        var pages: Int? = 10,

        @SerializedName("rows")
        var rows: List<TrendsReplySubModel>? = mutableListOf(),

        @SerializedName("total")
        var total: Int? = 0,
    ) : Serializable
}
