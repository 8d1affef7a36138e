/*
 * Pairs a post id with its author's user id; either may be null.
 */
package com.evnovik.im.core.model.trend

import com.google.gson.annotations.SerializedName

data class FeedGeneralModel(
    @SerializedName("id")
    var id: String?, // 帖子id
    @SerializedName("userId")
    var userId: String?, // 用户id
)
