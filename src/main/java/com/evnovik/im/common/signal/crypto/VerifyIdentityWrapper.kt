/*
 * Turns a libsignal Fingerprint into what the identity-verification UI needs, and checks a scanned
 * code against it. getQRCodeString encodes the scannable fingerprint's bytes as a Latin-1 string.
 * isVerifySuccess turns such a string back into bytes with the same charset before comparing, so
 * both sides must keep that charset. getSegments splits the displayable digits into equal groups
 * for on-screen comparison.
 */
package com.evnovik.im.common.signal.crypto

import java.nio.charset.Charset

import org.whispersystems.libsignal.fingerprint.Fingerprint
import org.whispersystems.libsignal.fingerprint.FingerprintParsingException
import org.whispersystems.libsignal.fingerprint.FingerprintVersionMismatchException

object VerifyIdentityWrapper {
    private const val CHARSET_NAME = "ISO-8859-1"

    /**
     * ISO-8859-1 maps every byte 0–255 to exactly one char, so the serialized bytes survive the
     * String round trip unchanged.
     */
    fun getQRCodeString(fingerprint: Fingerprint): String {
        return String(
            fingerprint.scannableFingerprint.serialized,
            Charset.forName(CHARSET_NAME)
        )
    }


    /**
     * 显示数字验证
     */
    fun getSegments(fingerprint: Fingerprint, segmentCount: Int): Array<String> {
        var segmentSring: String
        val segments = Array(segmentCount) { "" }

        val displayableFingerprint = fingerprint.displayableFingerprint
        val digits = displayableFingerprint.displayText

        // Integer division sets the group size, and any leftover digits go into no group: 62
        // digits with segmentCount 12 give length 5, and the last 2 digits are dropped. A
        // segmentCount of 0 throws ArithmeticException here.
        val segmentLength = digits.length / segmentCount
        for (i in 0 until segmentCount) {
            segmentSring = digits.substring(i * segmentLength, i * segmentLength + segmentLength)
            segments[i] = segmentSring
        }

        return segments
    }


    /**
     * 校验是否一致
     */
    @Throws(FingerprintParsingException::class, FingerprintVersionMismatchException::class)
    fun isVerifySuccess(fingerprint: Fingerprint?, scanInDbFormat: String?): Boolean? {
        // Stays null when fingerprint or its scannable part is null, which lets callers tell
        // "could not compare" apart from a mismatch.
        var compareResult: Boolean? = null
        if (fingerprint != null) {
            val fingerprintScannable = fingerprint.scannableFingerprint
            if (fingerprintScannable != null) {
                val scanInRawFormat: ByteArray?
                scanInRawFormat = scanInDbFormat?.toByteArray(Charset.forName("ISO-8859-1"))

                // libsignal's compareTo returns true only on a match and throws the declared
                // parsing or version-mismatch exceptions for a malformed or different-version
                // scan.
                compareResult = fingerprintScannable.compareTo(scanInRawFormat)
            }
        }
        return compareResult
    }
}
