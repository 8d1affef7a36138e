package com.rendara.lib_rtc.rtcws.model

/** The "data" of an iceCandidate frame: a remote ICE candidate for the connection of endpointId. */
class Candidate(
    var endpointId: Long = 0,
    var candidate: String? = null,
    var sdpMid: String? = null,
    var sdpMLineIndex: Int = 0
)
