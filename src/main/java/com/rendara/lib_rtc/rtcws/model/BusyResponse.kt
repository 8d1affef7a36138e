package com.rendara.lib_rtc.rtcws.model

/** The "data" of a busy frame: the invited member who is in another call. */
class BusyResponse(var userId: Long = 0)
