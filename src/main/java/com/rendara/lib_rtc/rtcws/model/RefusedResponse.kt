package com.rendara.lib_rtc.rtcws.model

/** The "data" of a refused frame: who refused the call in which room, with an optional quick reply. */
class RefusedResponse(var roomId: Long = 0, var userId: Long = 0, var fastReply: String? = null)
