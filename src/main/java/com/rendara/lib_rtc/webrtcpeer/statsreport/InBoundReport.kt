/*
 * Holds one inbound stream's statistics in nullable fields and fills them from a map of named
 * member values. analyze first sets the fields shared by every kind, then only the audio or video
 * fields that match kind. It updates this instance in place and returns it, so calls can chain.
 */
package com.rendara.lib_rtc.webrtcpeer.statsreport

import java.math.BigInteger

data class InBoundReport(
    var ssrc: Long? = null,
    var isRemote: Boolean? = null,
    var mediaType: String? = null,
    var kind: String? = null,
    var trackId: String? = null,
    var transportId: String? = null,
    var packetsReceived: Long? = null,
    var bytesReceived: BigInteger? = null,
    var headerBytesReceived: BigInteger? = null,
    var packetsLost: Int? = null,
    var jitter: Double? = null,
    var fecPacketsReceived: BigInteger? = null,
    var fecPacketsDiscarded: BigInteger? = null,
    var firCount: Long? = null,
    var pliCount: Long? = null,
    var nackCount: Long? = null,
    var framesDecoded: Long? = null,
    var keyFramesDecoded: Long? = null,
    var totalDecodeTime: Double? = null,
    var totalInterFrameDelay: Double? = null,
    var totalSquaredInterFrameDelay: Double? = null,
) {
    fun analyze(members: Map<String, Any?>): InBoundReport {
        // A missing key or a null value gives null, but a value of any other runtime type makes
        // the cast throw ClassCastException.
        ssrc = members["ssrc"] as Long?
        isRemote = members["isRemote"] as Boolean?
        mediaType = members["mediaType"].toString()
        // Calling toString on a missing value yields the text "null", so kind is never null here,
        // and neither branch below runs when the key is absent.
        kind = members["kind"].toString()
        trackId = members["trackId"].toString()
        transportId = members["transportId"].toString()
        packetsReceived = members["packetsReceived"] as Long?
        bytesReceived = members["bytesReceived"] as BigInteger?
        headerBytesReceived = members["headerBytesReceived"] as BigInteger?
        packetsLost = members["packetsLost"] as Int?

        if (kind == "audio") {
            // Fields of the other kind are not reset, so on a reused instance they keep values
            // from an earlier call.
            jitter = members["jitter"] as Double?
            fecPacketsReceived = members["fecPacketsReceived"] as BigInteger?
            fecPacketsDiscarded = members["fecPacketsDiscarded"] as BigInteger?
        }

        if (kind == "video") {
            firCount = members["firCount"] as Long?
            pliCount = members["pliCount"] as Long?
            nackCount = members["nackCount"] as Long?
            framesDecoded = members["framesDecoded"] as Long?
            keyFramesDecoded = members["keyFramesDecoded"] as Long?
            totalDecodeTime = members["totalDecodeTime"] as Double?
            totalInterFrameDelay = members["totalInterFrameDelay"] as Double?
            totalSquaredInterFrameDelay = members["totalSquaredInterFrameDelay"] as Double?
        }
        return this
    }
}
