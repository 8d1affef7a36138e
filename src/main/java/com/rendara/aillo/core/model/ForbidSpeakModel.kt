/*
 * Gson maps a speak-ban JSON object here; room and user ids arrive as strings, and every field may
 * be null.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class ForbidSpeakModel(
    @SerializedName("forbidSpeakFlag")
    var forbidSpeakFlag: Boolean?,
    @SerializedName("forbidType")
    var forbidType: Int?,
    @SerializedName("members")
    var members: Member?,
    @SerializedName("operInfo")
    var operInfo: String?,
    @SerializedName("roomId")
    var roomId: String?,
    @SerializedName("userId")
    var userId: String?
) {
    /**
     * Nested record Gson fills from the single members object.
     */
    data class Member(
        @SerializedName("avatar")
        var avatar: String?,
        @SerializedName("name")
        var name: String?,
        @SerializedName("userId")
        var userId: String?
    )
}
