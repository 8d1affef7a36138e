/*
 * Gson-mapped system notice summary with a cover, title, id and publish date.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Serializable makes it usable with Java serialization, and publishDate stays an unparsed string.
 */
data class SystemNoticeModel(@SerializedName("cover") var cover: String?,
                             @SerializedName("title") var title: String?,
                             @SerializedName("id") var id: String?,
                             @SerializedName("publishDate") var publishDate: String?) : Serializable
