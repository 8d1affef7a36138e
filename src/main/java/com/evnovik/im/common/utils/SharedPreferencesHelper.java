/*
 * Wraps the "share_data" preferences file. Getters return the caller's default for a missing key,
 * contain tells an unset key from one saved with that default, and setters write with apply
 * without waiting for the disk.
 */
package com.evnovik.im.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings of the signed-in user's device (notification switches, theme, group flags).
 */
public final class SharedPreferencesHelper {
    private static final String NAME = "share_data";

    private SharedPreferencesHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static boolean contain(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Theme.init reads its colour position here with its current value as the default, so a first
     * start keeps that value.
     */
    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }
}
