package com.evnovik.im.common.utils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Helpers of the trends (moments): a trend's files are one comma-separated text of file ids.
 */
public final class TrendsUtils {
    private static final String[] VIDEO_SUFFIXES = {".mp4", ".3gp", ".mov", ".avi", ".mkv", ".webm"};

    private TrendsUtils() {
    }

    /** The non-blank entries of the comma-separated file list, trimmed. */
    public static ArrayList<String> getUrlList(String fileUrl) {
        ArrayList<String> list = new ArrayList<>();
        if (fileUrl == null) return list;
        for (String part : fileUrl.split(",")) {
            String item = part.trim();
            if (!item.isEmpty()) list.add(item);
        }
        return list;
    }

    /** True when the path or url names a video file by its extension. */
    public static boolean isVideoUrl(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase(Locale.US);
        int query = lower.indexOf('?');
        if (query >= 0) lower = lower.substring(0, query);
        for (String suffix : VIDEO_SUFFIXES) if (lower.endsWith(suffix)) return true;
        return false;
    }

    /** A duration in milliseconds as "mm:ss". */
    public static String getVideoDuration(long durationMs) {
        long seconds = Math.max(0, durationMs) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String getVideoDuration(int durationMs) {
        return getVideoDuration((long) durationMs);
    }
}
