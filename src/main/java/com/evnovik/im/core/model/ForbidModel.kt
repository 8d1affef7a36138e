package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * 是否可以加群
 */
data class ForbidModel(@SerializedName("roomId") var roomId: Long?,
                       @SerializedName("isForbidAdd") var isForbidAdd: Int?) {
}
