/*
 * Gson model pairing a room id with an avatar string.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class GroupAvatarModel(@SerializedName("avatar") var avatar: String?,
                            @SerializedName("roomId") var roomId: String?) {
}
