/*
 * Request body for commenting on a post, from commenter to post author; all fields are nullable,
 * defaulting to empty strings.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

data class ReplyTrendsRequestModel(
    @SerializedName("content")
    var content: String? = "", // 评论内容
    @SerializedName("fid")
    var fid: String? = "", // 帖子ID
    @SerializedName("receiver")
    var receiver: String? = "", // 用户发布帖子的用户ID
    @SerializedName("sender")
    var sender: String? = "", // 评论用户的ID
)
