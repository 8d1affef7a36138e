/*
 * Holds one media-source stats entry and fills it in place from a map of named members, reading
 * audio or video fields by its kind.
 */
package com.rendara.lib_rtc.webrtcpeer.statsreport

/**
 * MediaSourceStats
 */

data class MediaSourceReport(
    var trackIdentifier: String? = null,
    var kind: String? = null,
    var audioLevel: Double? = null,
    var totalAudioEnergy: Double? = null,
    var totalSamplesDuration: Double? = null,
    var width: Long? = null,
    var height: Long? = null,
    var framesPerSecond: Long? = null,
) {

    fun analyze(members: Map<String, Any?>): MediaSourceReport {
        // A missing key becomes the string "null", not null.
        trackIdentifier = members["trackIdentifier"].toString()
        kind = members["kind"].toString()
        // Fields of the other kind keep their earlier values.
        if (kind == "audio") {
            audioLevel = members["audioLevel"] as Double?
            totalAudioEnergy = members["totalAudioEnergy"] as Double?
            totalSamplesDuration = members["totalSamplesDuration"] as Double?
        }
        if (kind == "video") {
            width = members["width"] as Long?
            height = members["height"] as Long?
            framesPerSecond = (members["framesPerSecond"] as Number?)?.toLong()
        }
        return this
    }
}
