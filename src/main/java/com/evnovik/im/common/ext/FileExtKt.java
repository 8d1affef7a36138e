/*
 * Creates a directory and any missing parents when absent, then returns the same File.
 */
package com.evnovik.im.common.ext;

import java.io.File;

public final class FileExtKt {
    public static final File dir(File file) {
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }
}
