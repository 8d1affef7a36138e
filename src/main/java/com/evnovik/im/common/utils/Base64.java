package com.evnovik.im.common.utils;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 text for keys and cipher texts (with padding, no line breaks); decoding also
 * accepts line breaks.
 */
public final class Base64 {
    private Base64() {
    }

    public static String encodeBytes(byte[] source) {
        if (source == null) return null;
        return java.util.Base64.getEncoder().encodeToString(source);
    }

    public static byte[] decode(String s) {
        if (s == null) return null;
        return java.util.Base64.getMimeDecoder().decode(s);
    }

    public static byte[] decode(byte[] source) {
        if (source == null) return null;
        return decode(new String(source, StandardCharsets.US_ASCII));
    }
}
