/*
 * Thin wrappers over four Log levels; String.valueOf turns a null message into the text "null"
 * before it reaches Log.
 */
package com.evnovik.im.common.utils;

import android.util.Log;

/**
 * android.util.Log that accepts null messages.
 */
public final class LogUtils {
    private LogUtils() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
