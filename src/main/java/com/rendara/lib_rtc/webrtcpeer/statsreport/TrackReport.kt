/*
 * Holds the statistics reported for one media track, with every field nullable so a value that was
 * never reported stays null instead of reading as zero. A caller fills an instance through
 * analyze, which copies only the track identifier and kind from a member map; all other fields
 * keep their values unless assigned directly.
 */
package com.rendara.lib_rtc.webrtcpeer.statsreport

import java.math.BigInteger

/**
 * As a data class, equality, hashCode and copy cover every constructor property, including those
 * analyze leaves untouched.
 */
data class TrackReport(
    var mediaSourceId: String? = null,
    var trackIdentifier: String? = null,
    var remoteSource: Boolean? = null,
    var ended: Boolean? = null,
    var detached: Boolean? = null,
    var kind: String? = null,
    var jitterBufferDelay: Double? = null,
    var jitterBufferEmittedCount: BigInteger? = null,
    var totalAudioEnergy: Double? = null,
    var totalSamplesReceived: BigInteger? = null,
    var totalSamplesDuration: Double? = null,
    var concealedSamples: BigInteger? = null,
    var silentConcealedSamples: BigInteger? = null,
    var concealmentEvents: BigInteger? = null,
    var insertedSamplesForDeceleration: BigInteger? = null,
    var removedSamplesForAcceleration: BigInteger? = null,
    var jitterBufferFlushes: BigInteger? = null,
    var delayedPacketOutageSamples: BigInteger? = null,
    var relativePacketArrivalDelay: Double? = null,
    var jitterBufferTargetDelay: Double? = null,
    var interruptionCount: Long? = null,
    var totalInterruptionDuration: Double? = null,
    var framesReceived: Long? = null,
    var framesDecoded: Long? = null,
    var framesDropped: Long? = null,
    var freezeCount: Long? = null,
    var pauseCount: Long? = null,
    var totalFreezesDuration: Double? = null,
    var totalPausesDuration: Double? = null,
    var totalFramesDuration: Double? = null,
    var sumOfSquaredFramesDuration: Double? = null,
    var frameWidth: Long? = null,
    var frameHeight: Long? = null,
    var framesSent: Long? = null,
    var hugeFramesSent: Long? = null
) {

    // Mutates this instance in place rather than building a new one; map entries other than the
    // two keys read here are ignored.
    fun analyze(members: Map<String, Any>): TrackReport {
        // A missing key yields the text "null", because Kotlin's toString on a null value returns
        // that string.
        trackIdentifier = members["trackIdentifier"].toString()
        kind = members["kind"].toString()

        // Returning the same instance lets a caller construct and fill a report in one expression.
        return this
    }
}
