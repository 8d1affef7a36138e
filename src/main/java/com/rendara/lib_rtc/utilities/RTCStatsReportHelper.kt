/*
 * Turns a WebRTC stats report into multi-line diagnostic text. analyze walks every stats entry,
 * picks a parser by the entry's type, and passes the parsed object to a matching private
 * formatter. Each formatter appends its fields, plus derived figures such as loss percentage and
 * average per-frame codec time, to one shared StringBuilder and ends with a newline.
 */
package com.rendara.lib_rtc.utilities

import com.rendara.lib_rtc.webrtcpeer.statsreport.InBoundReport
import com.rendara.lib_rtc.webrtcpeer.statsreport.MediaSourceReport
import com.rendara.lib_rtc.webrtcpeer.statsreport.OutBoundReport
import com.rendara.lib_rtc.webrtcpeer.statsreport.TrackReport
import java.math.BigDecimal
import java.math.RoundingMode
import org.webrtc.RTCStatsReport

object RTCStatsReportHelper {

    val filterReport = listOf(
        "inbound-rtp",
        "outbound-rtp",
        "remote-inbound-rtp",
        "remote-outbound-rtp",
        "media-source",
        "track",
        "sender",
        "receiver"
    )

    fun analyze(rtcStatsReport: RTCStatsReport):String{
        val reportInfo = StringBuilder("\n")
        val statsMap = rtcStatsReport.statsMap
        // A null stats map returns only the leading newline. An entry with a null type is skipped
        // by returning from the forEach lambda, not from analyze.
        statsMap?.values?.forEach {
            // Only four types have a branch here. Others, such as remote-inbound-rtp, sender or
            // receiver, add nothing to the output.
            when(it.type ?: return@forEach) {
                "inbound-rtp" -> {
                    val inBound = InBoundReport()
                    inboundLog(reportInfo, inBound.analyze(it.members))
                }
                "media-source" -> {
                    val mediaSource = MediaSourceReport()
                    mediaSourceLog(reportInfo, mediaSource.analyze(it.members))
                }
                "outbound-rtp" -> {
                    val outBound = OutBoundReport()
                    outboundLog(reportInfo, outBound.analyze(it.members))
                }
                "track" -> {
                    val track = TrackReport()
                    trackLog(reportInfo, track.analyze(it.members))
                }
            }
        }
        return reportInfo.toString()
    }

    private fun trackLog(reportInfo: StringBuilder, track: TrackReport) {
        reportInfo.append("mediaSourceId:${track.mediaSourceId}，是否是远程轨道:${track.remoteSource}    ")
        if (track.kind == "audio") {

        }
        if (track.kind == "video") {

        }
        reportInfo.append("\n")
    }

    private fun mediaSourceLog(reportInfo: StringBuilder, mediaSource: MediaSourceReport) {
        // The kind chooses the extra fields. Any kind other than audio or video leaves just the
        // identifier on the line.
        reportInfo.append("trackIdentifier:${mediaSource.trackIdentifier}    ")
        if (mediaSource.kind == "audio") {
            reportInfo.append(
                "音频源 audioLevel：${mediaSource.audioLevel},totalAudioEnergy:${mediaSource.totalAudioEnergy},totalSamplesDuration:${mediaSource.totalSamplesDuration}    ")
        }
        if (mediaSource.kind == "video") {
            reportInfo.append(
                "视频源 ${mediaSource.width}X${mediaSource.height},framesPerSecond:${mediaSource.framesPerSecond}    ")
        }
        reportInfo.append("\n")
    }

    private fun outboundLog(reportInfo: StringBuilder, bound: OutBoundReport) {
        reportInfo.append("trackId:${bound.trackId},mediaSourceId:${bound.mediaSourceId}")
        // A null isRemote prints the local label, since only true selects the remote one.
        reportInfo.append("${if (bound.isRemote == true) "远程" else "本地"} 发出的RTP数据包:${bound.bytesSent}/${bound.packetsSent} 字节/总数,重传总数:${bound.retransmittedBytesSent}/${bound.retransmittedPacketsSent} 字节/总数    ")
        if (bound.kind == "video") {
            val average = when {
                // Average encode time in ms is totalEncodeTime, treated as seconds, times 1000,
                // divided by framesEncoded and rounded HALF_UP to 2 places. For example, 1.5 and
                // 300 give 5.00. If either value is null or zero the average is 0, which avoids
                // dividing by zero, and the !! calls are only reached after this check.
                bound.totalEncodeTime ?: 0.0 > 0 && bound.framesEncoded ?: 0 > 0 -> {
                    BigDecimal(
                        bound.totalEncodeTime!!.toDouble()
                    ).multiply(BigDecimal(1000)).divide(BigDecimal(bound.framesEncoded!!), 2, RoundingMode.HALF_UP)
                }
                else -> BigDecimal(0)
            }
            reportInfo.append("视频数据编码帧数:${bound.framesEncoded},平均编码时间：${average.toDouble()}ms,")
            reportInfo.append("限制分辨率帧速率的原因:${bound.qualityLimitationReason},因限制更改分辨率的次数:${bound.qualityLimitationResolutionChanges}    ")
        }
        reportInfo.append("\n")
    }

    private fun inboundLog(reportInfo: StringBuilder, bound: InBoundReport) {
        // Loss percentage is lost packets over received packets, truncated by Long division. For
        // example, 3 lost and 200 received give 300/200 = 1. It stays 0 when either count is null
        // or zero.
        var lossRatio = 0L
        if ((bound.packetsLost ?: 0) > 0 && (bound.packetsReceived ?: 0) > 0) {
            lossRatio = bound.packetsLost!! * 100 / bound.packetsReceived!!
        }
        reportInfo.append("trackId:${bound.trackId}    ")
        reportInfo.append("${if (bound.isRemote == true) "远程" else "本地"} 接收到的RTP数据包:${bound.bytesReceived}/${bound.packetsReceived} 字节/总数,丢包率:$lossRatio %   ")
        if (bound.kind == "audio") {
            reportInfo.append("音频数据包总数:${bound.fecPacketsReceived},抖动:${bound.jitter}    ")
        }
        if (bound.kind == "video") {
            val average = when {
                // Uses the same formula and zero guard as the encode average, with decode time and
                // decoded frames.
                bound.totalDecodeTime ?: 0.0 > 0 && bound.framesDecoded ?: 0 > 0 -> {
                    BigDecimal(
                        bound.totalDecodeTime!!.toDouble()
                    ).multiply(BigDecimal(1000)).divide(BigDecimal(bound.framesDecoded!!), 2, RoundingMode.HALF_UP)
                }
                else -> BigDecimal(0)
            }

            reportInfo.append("视频数据解码帧数:${bound.framesDecoded},平均解码时间：${average}ms    ")
        }
        reportInfo.append("\n")
    }
}
