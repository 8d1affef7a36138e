/*
 * Holds an article message's cover, id, title, type, author name, avatar and video, each nullable
 * and mapped by Gson to its same-named JSON key.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class ArticleMessageModel(
    @SerializedName("coverImg")var coverImg: String?,
    @SerializedName("id")var id: String?,
    @SerializedName("title") var title: String?,
    @SerializedName("type") var type: String?,
    @SerializedName("authName")var authName: String?,
    @SerializedName("avatar")var avatar: String?,
    @SerializedName("video")var video: String?
)
