package com.rendara.lib_rtc.rtcws.model

/** The "data" of an existingParticipants frame: the room entered and the members already in it. */
class RoomInfo(var roomId: Long = 0, var participants: List<User>? = null)
