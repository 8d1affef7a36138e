/*
 * Hashes strings with the JDK's MessageDigest and renders the digest as hex.
 */
package com.evnovik.im.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Util {
    private MD5Util() {
    }

    /** The MD5 of the UTF-8 bytes as 32 lower-case hex digits. */
    public static String md5Encode(String text) {
        try {
            // String.valueOf makes a null text hash the four characters "null" instead of
            // throwing.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            // b & 0xff lifts the signed byte into 0..255, so -1 prints as ff.
            for (byte b : digest) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }
}
