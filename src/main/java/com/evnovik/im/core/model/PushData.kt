/*
 * Maps a push payload through Gson, using the snake_case names in each @SerializedName; every
 * field is nullable, so a missing key leaves null.
 */
package com.evnovik.im.core.model

import com.google.gson.annotations.SerializedName

/**
 * @Package com.evnovik.im.core.model
 * @Description: 厂商推送指定格式
 */
data class PushData(
    @SerializedName("body")
    var body: Body?,
    @SerializedName("display_type")
    var displayType: String?,
    @SerializedName("extra")
    var extra: Extra?,
    @SerializedName("msg_id")
    var msgId: String?
) {
    /**
     * Read from the nested "body" object of the payload.
     */
    data class Body(
        @SerializedName("after_open")
        var afterOpen: String?,
        @SerializedName("text")
        var text: String?,
        @SerializedName("ticker")
        var ticker: String?,
        @SerializedName("title")
        var title: String?
    )

    /**
     * Read from "extra"; these keys stay camelCase, unlike the outer ones.
     */
    data class Extra(
        @SerializedName("roomId")
        var roomId: String?,
        @SerializedName("routeType")
        var routeType: String?
    )
}
