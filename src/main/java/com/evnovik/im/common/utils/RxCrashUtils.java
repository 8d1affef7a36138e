package com.evnovik.im.common.utils;

import android.content.Context;

import java.io.File;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * Keeps an Rx error that reaches no subscriber (e.g. from a disposed permission request) from
 * crashing the app: it is logged instead.
 */
public final class RxCrashUtils {
    private static RxCrashUtils instance;

    private RxCrashUtils() {
    }

    public static synchronized RxCrashUtils getInstance(Context context) {
        if (instance == null) instance = new RxCrashUtils();
        return instance;
    }

    public void init() {
        RxJavaPlugins.setErrorHandler(throwable -> LogUtils.e("RxCrashUtils", android.util.Log.getStackTraceString(throwable)));
    }

    /** Creates the folder when missing; true when it exists afterwards. */
    public static boolean createOrExistsDir(String path) {
        if (path == null) return false;
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }
}
