/*
 * Gson-mapped record of a forbid-speak event for a room, with a nested member; every field is
 * nullable, so absent JSON keys leave null.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

data class ForbidSpeakModel(@SerializedName("forbidSpeakFlag") var forbidSpeakFlag: Boolean?,
                            @SerializedName("forbidType") var forbidType: Int?,
                            @SerializedName("members") var members: Member?,
                            @SerializedName("operInfo") var operInfo: String?,
                            @SerializedName("roomId") var roomId: String?,
                            @SerializedName("userId") var userId: String?) {
    /**
     * One member's avatar, name and user id, read from the members key.
     */
    data class Member(@SerializedName("avatar") var avatar: String?,
                      @SerializedName("name") var name: String?,
                      @SerializedName("userId") var userId: String?) {
    }
}
