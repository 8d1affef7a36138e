package com.rendara.lib_rtc.rtcws.model

/** The "data" of a switch frame: a member turned video ("video") or audio only ("audio"). */
class SwitchMediaModel(var roomId: Long = 0, var userId: Long = 0, var mediaType: String? = null)
