/*
 * Gson shape of an article message's cover, title and url. type defaults to 0.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class ArticleMessageModel(
    @SerializedName("coverImg")
    var coverImg: String?,
    @SerializedName("title")
    var title: String?,
    @SerializedName("url")
    var url: String?,
    @SerializedName("type")
    var type: Int? = 0
)
