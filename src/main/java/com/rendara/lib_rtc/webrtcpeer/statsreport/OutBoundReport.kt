/*
 * Fills a mutable record of sending-side media statistics from a map of named values, in place,
 * through the single analyze method. Audio and video share the identifier, packet and byte fields.
 * Encoder, frame and feedback counters are read only when kind is video.
 */
package com.rendara.lib_rtc.webrtcpeer.statsreport

import java.math.BigInteger

/**
 * kind
 * trackId
 * mediaSourceId
 * ssrc
 * packetsSent
 * bytesSent
 * nackCount
 * framesEncoded
 * totalPacketSendDelay
 */
data class OutBoundReport(
    var ssrc: Long? = null,
    var isRemote: Boolean? = null,
    var mediaType: String? = null,
    var kind: String? = null,
    var trackId: String? = null,
    var transportId: String? = null,
    var codecId: String? = null,
    var mediaSourceId: String? = null,
    var remoteId: String? = null,
    var packetsSent: Long? = null,
    var retransmittedPacketsSent: BigInteger? = null,
    var bytesSent: BigInteger? = null,
    var headerBytesSent: BigInteger? = null,
    var retransmittedBytesSent: BigInteger? = null,
    var firCount: Long? = null,
    var pliCount: Long? = null,
    var nackCount: Long? = null,
    var qpSum: BigInteger? = null,
    var framesEncoded: Long? = null,
    var keyFramesEncoded: Long? = null,
    var totalEncodeTime: Double? = null,
    var totalEncodedBytesTarget: BigInteger? = null,
    var totalPacketSendDelay: Double? = null,
    var qualityLimitationReason: String? = null,
    var qualityLimitationResolutionChanges: Long? = null,
    var encoderImplementation: String? = null
) {
    /**
     * Overwrites every field it reads from members and returns the same instance, so one report
     * can be refilled. Fields it skips keep their earlier values, which covers all video fields
     * when kind is not video.
     */
    fun analyze(members: Map<String, Any>): OutBoundReport {
        // Each as cast yields null for a missing key, but throws ClassCastException if the value
        // exists with another type, for example an Int under ssrc.
        this.ssrc = members["ssrc"] as Long?
        this.isRemote = members["isRemote"] as Boolean?
        this.mediaType = members["mediaType"].toString()
        // Calling toString on a missing key gives the text "null", not a null reference. Kind is
        // read this way before the video check compares it.
        this.kind = members["kind"].toString()
        this.trackId = members["trackId"].toString()
        this.transportId = members["transportId"].toString()
        this.codecId = members["codecId"].toString()
        this.mediaSourceId = members["mediaSourceId"].toString()
        this.remoteId = members["remoteId"].toString()
        this.packetsSent = members["packetsSent"] as Long?
        this.retransmittedPacketsSent = members["retransmittedPacketsSent"] as BigInteger?
        this.bytesSent = members["bytesSent"] as BigInteger?
        this.headerBytesSent = members["headerBytesSent"] as BigInteger?
        this.retransmittedBytesSent = members["retransmittedBytesSent"] as BigInteger?
        if (this.kind == "video") {
            // Reached only when kind is exactly the text video, so for audio or a missing kind
            // these fields stay as they were.
            this.firCount = members["firCount"] as Long?
            this.pliCount = members["pliCount"] as Long?
            this.nackCount = members["nackCount"] as Long?
            this.qpSum = members["qpSum"] as BigInteger?
            this.framesEncoded = members["framesEncoded"] as Long?
            this.keyFramesEncoded = members["keyFramesEncoded"] as Long?
            this.totalEncodeTime = members["totalEncodeTime"] as Double?
            this.totalEncodedBytesTarget = members["totalEncodedBytesTarget"] as BigInteger?
            this.totalPacketSendDelay = members["totalPacketSendDelay"] as Double?
            this.qualityLimitationReason = members["qualityLimitationReason"].toString()
            this.qualityLimitationResolutionChanges = members["qualityLimitationResolutionChanges"] as Long?
            this.encoderImplementation = members["encoderImplementation"].toString()
        }
        // Returning this lets callers chain, as in OutBoundReport().analyze(map).
        return this
    }
}
