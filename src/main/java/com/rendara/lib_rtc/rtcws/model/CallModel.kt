package com.rendara.lib_rtc.rtcws.model

/**
 * An invitation to a multi-party call (or a missed one): the room, who called when and with which media, the
 * members called and those already in the room.
 */
class CallModel(
    var roomId: Long = 0,
    var sender: User = User(),
    var callTime: Long = 0,
    var mediaType: String = "audio",
    var callList: List<User> = emptyList(),
    var participants: List<User> = emptyList()
)
