/*
 * Stores strings, ints and booleans under caller-chosen keys. Each call opens the same file
 * through prefs, and each setter commits with apply, so the disk write is queued off the caller's
 * thread while later reads in this process already see the new value.
 */
package com.evnovik.im.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings that are not tied to an account (language, last seen version...), kept in one
 * preferences file.
 */
public final class SharedDataTool {
    /**
     * This differs from the "share_data" file of SharedPreferencesHelper, so the same key used in
     * the two classes names two separate values.
     */
    private static final String NAME = "shared_data";

    private SharedDataTool() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static void setString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** 0 when unset. */
    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /** False when unset. */
    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
