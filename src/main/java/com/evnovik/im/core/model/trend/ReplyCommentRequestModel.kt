/*
 * Request body for replying under a comment, identifying post, comment, nested reply, sender and
 * receiver. Every field is nullable and starts as an empty string.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

data class ReplyCommentRequestModel(
    @SerializedName("cid")
    var cid: String? = "", // 评论ID
    @SerializedName("content")
    var content: String? = "", // 内容
    @SerializedName("fid")
    var fid: String? = "", // 帖子ID
    @SerializedName("receiver")
    var receiver: String? = "", // 被回复用户的ID
    @SerializedName("replied")
    var replied: String? = "", //  被回复的楼中楼的回复ID
    @SerializedName("sender")
    var sender: String? = "", // 评论用户的ID
)
