/*
 * Serializable RTC record for a room, holding sender, receivers, command, status and media type;
 * its defaults describe a single-chat video call with callType caller.
 */
package com.evnovik.im.core.model

import java.io.Serializable

data class RtcModel(
    var roomId: String? = null,
    var sender: String? = null,
    var receivers: List<String>? = null,
    var cmd: String? = null,
    var status: String? = null,
    var deviceId: String? = null,
    var messageId: Long? = null,
    var callType: String? = "caller",
    var chatType: String = "single",
    var type: String = "video",
    var rtcServerUrl: String? = null,
    var time: String? = null,
    var second: Int? = null,
    var remoteIdentityKey: String? = null,
    var cryptoType: Int? = null,
    var language: String? = null,
) : Serializable {

    /**
     * Both checks match substrings, so a type such as "audio_video" makes isAudio and isVideo true
     * together.
     */
    val isAudio get() = type.contains("audio")

    val isVideo get() = type.contains("video")
}
