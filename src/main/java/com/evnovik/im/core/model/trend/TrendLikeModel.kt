/*
 * Request body for a like on a post, from liker to post author. Ids default to empty strings, type
 * to 1.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

data class TrendLikeModel(
    @SerializedName("fid")
    var fid: String? = "", // 帖子ID
    @SerializedName("receiver")
    var receiver: String? = "", // 用户发布帖子的用户ID
    @SerializedName("sender")
    var sender: String? = "", // 点赞用户ID
    @SerializedName("type")
    var type: Int? = 1, // 类型
)
