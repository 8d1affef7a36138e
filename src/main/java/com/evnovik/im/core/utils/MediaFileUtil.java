package com.evnovik.im.core.utils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Media kinds and MIME types of files, from the extension of their name (the mime types that the
 * file lists and viewers know), and of MIME types handed in by other apps.
 */
public final class MediaFileUtil {

    private static final Map<String, String> MIME_TYPES = new HashMap<>();

    static {
        String[] pairs = {
                "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif",
                "bmp", "image/bmp", "webp", "image/webp", "heic", "image/heic",
                "mp4", "video/mp4", "3gp", "video/3gpp", "mov", "video/quicktime", "avi", "video/x-msvideo",
                "mkv", "video/x-matroska", "webm", "video/webm", "m4v", "video/x-m4v",
                "mp3", "audio/mpeg", "amr", "audio/amr", "aac", "audio/aac", "m4a", "audio/mp4",
                "wav", "audio/x-wav", "ogg", "audio/ogg", "flac", "audio/flac",
                "txt", "text/plain", "htm", "text/html", "html", "text/html", "pdf", "application/pdf",
                "doc", "application/msword",
                "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel",
                "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint",
                "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation",
                "zip", "application/zip", "rar", "application/rar", "apk", "application/vnd.android.package-archive"};
        for (int i = 0; i < pairs.length; i += 2) {
            MIME_TYPES.put(pairs[i], pairs[i + 1]);
        }
    }

    private MediaFileUtil() {
    }

    /** The extension of a file name, lower case ("" when it has none). */
    public static String getFileType2(String fileName) {
        if (fileName == null) return "";
        int dot = fileName.lastIndexOf('.');
        return dot < 0 || dot < fileName.lastIndexOf('/') ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The MIME type of a file name; any type for an extension outside the table, so a viewer can still be chosen. */
    public static String getMimeType(String fileName) {
        String mimeType = MIME_TYPES.get(getFileType2(fileName));
        return mimeType == null ? "*/*" : mimeType;
    }

    public static String getMimeType(File file) {
        return getMimeType(file == null ? null : file.getName());
    }

    public static boolean isImageFileType(String fileName) {
        return isImageTypeForUri(getMimeType(fileName));
    }

    public static boolean isImageGifFileType(String fileName) {
        return "gif".equals(getFileType2(fileName));
    }

    public static boolean isVideoFileType(String fileName) {
        return isVideoTypeForUri(getMimeType(fileName));
    }

    public static boolean isAudioFileType(String fileName) {
        String mimeType = getMimeType(fileName);
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public static boolean isImageTypeForUri(String mimeType) {
        return mimeType != null && mimeType.startsWith("image/");
    }

    public static boolean isVideoTypeForUri(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean isTextType(String mimeType) {
        return mimeType != null && mimeType.startsWith("text/");
    }
}
