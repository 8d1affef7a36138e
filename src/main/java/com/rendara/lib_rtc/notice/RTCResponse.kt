package com.rendara.lib_rtc.notice

/** One frame of the room socket: the command and its "data" payload, kept as JSON text for the handler to parse. */
class RTCResponse(var cmd: String = "", var requestId: Int? = null, var data: String? = null)
