package com.evnovik.im.common.utils;

public final class PictureMimeType {
    private PictureMimeType() {
    }

    /** True for a content:// uri. */
    public static boolean isContent(String url) {
        return url != null && url.startsWith("content://");
    }
}
