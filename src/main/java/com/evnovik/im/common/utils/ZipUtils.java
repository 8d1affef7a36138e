/*
 * Compresses UTF-8 text with gzip and encodes the bytes with the package's Base64 helper. Null in
 * gives null out.
 */
package com.evnovik.im.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

public final class ZipUtils {
    private ZipUtils() {
    }

    /** The gzip of the UTF-8 text, as Base64. */
    public static String gzip(String text) {
        if (text == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // This runs only after the try block has closed the gzip stream, which writes the gzip
        // trailer. Before that close, the buffer holds incomplete data.
        return Base64.encodeBytes(out.toByteArray());
    }
}
