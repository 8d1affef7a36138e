package com.evnovik.im.common.constants;

import android.Manifest;
import android.os.Environment;

import java.io.File;

/**
 * Permission groups, notification setting keys and the public folders files are saved to.
 */
public final class Constants {
    /** Calls need the camera and the microphone. */
    public static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    /** Voice calls and voice messages need the microphone only. */
    public static final String[] AUDIO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
    };

    public static final String[] WRITE_READ = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /** Wait, buzz, pause, buzz (ms). */
    public static final long[] VIBRATION_PATTERN = {0, 300, 200, 300};

    /** SharedPreferences keys of the notification settings; a missing key reads as on. */
    public static final String NOTIFICATION_ALL_TOGGLE = "notification_all_toggle";
    public static final String NOTIFICATION_RTC_TOGGLE = "notification_rtc_toggle";
    public static final String NOTIFICATION_CONVERSATION_TOGGLE = "notification_conversation_toggle";
    public static final String NOTIFICATION_DETAIL = "notification_detail";

    private static final String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath()
            + File.separator + "BlueBean";
    public static final String IMAGE_FILE_PATH = ROOT_PATH + File.separator + "image";
    public static final String VIDEO_FILE_PATH = ROOT_PATH + File.separator + "video";
    public static final String DOCUMENT_FILE_PATH = ROOT_PATH + File.separator + "document";
    /** Long texts are sent as a file written here first. */
    public static final String SENT_LONG_STRING_PATH = ROOT_PATH + File.separator + "text";

    private Constants() {
    }
}
