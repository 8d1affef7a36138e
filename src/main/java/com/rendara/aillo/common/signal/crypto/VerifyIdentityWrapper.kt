/*
 * Turns a libsignal Fingerprint into display segments and a QR code string, and checks a scanned
 * string against it. Both QR methods use ISO-8859-1, which maps each byte to one char and back, so
 * the serialized fingerprint bytes survive the trip through a String.
 */
package com.rendara.aillo.common.signal.crypto

import java.nio.charset.Charset
import org.whispersystems.libsignal.fingerprint.Fingerprint

/**
 * 验证
 */

object VerifyIdentityWrapper {
    private const val CHARSET_NAME = "ISO-8859-1"

    /**
     * 生成字符串
     *
     * @param segmentCount 字符串数量
     * @return 字符串数组，长度为segmentCount
     */
    fun getSegments(fingerprint: Fingerprint, segmentCount: Int): Array<String?> {
        val segments = arrayOfNulls<String>(segmentCount)
        val displayableFingerprint = fingerprint.displayableFingerprint
        val displayText = displayableFingerprint.displayText
        // Example: 60 display characters split into 12 segments gives twelve pieces of 5
        // characters each.
        val segmentLength = displayText.length / segmentCount
        var i = 0
        var start = 0
        while (i < segmentCount) {
            val end = start + segmentLength
            val segment = displayText.substring(start, end)
            segments[i] = segment
            i++
            start = end
        }
        return segments
    }

    fun getQRCodeString(fingerprint: Fingerprint): String {
        val scannableFingerprint = fingerprint.scannableFingerprint
        return String(scannableFingerprint.serialized, Charset.forName(CHARSET_NAME))
    }

    /**
     * Returns null when fingerprint is null.
     */
    fun isVerifySuccess(fingerprint: Fingerprint?, data: String): Boolean? {
        return fingerprint?.scannableFingerprint?.compareTo(data.toByteArray(Charset.forName(CHARSET_NAME)))
    }
}
