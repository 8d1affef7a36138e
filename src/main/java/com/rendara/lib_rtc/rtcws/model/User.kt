package com.rendara.lib_rtc.rtcws.model

import java.io.Serializable

/**
 * A member of a multi-party call, as the room socket reports it (userId, name, avatar, mediaType) and as the
 * app builds it from a friend. isOpenVideo, status (a call state shown over the member) and isWaiting (not yet
 * connected) are the member's current state on this device.
 */
class User(
    var userId: Long = 0,
    var name: String? = null,
    var avatar: String? = null,
    var dialCode: String? = null,
    var mobile: String? = null,
    var isOpenVideo: Boolean = false
) : Serializable {
    var mediaType: String? = null
    var status: String? = null
    var isWaiting: Boolean = true
}
