/*
 * Converts dp, sp and pixels with the context's display metrics, measures the screen, and keeps
 * the soft keyboard height in shared preferences so that input panels opened later can read it
 * back. getScreenPoint assigns a new Point to outPoint on each call, so a caller holding an
 * earlier reference keeps the old size.
 */
package com.evnovik.im.common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.evnovik.im.common.context.AppContextWrapper;

/**
 * Unit conversions and the screen size. outPoint holds the size measured by the last
 * getScreenPoint call.
 */
public final class DisplayUtils {
    public static Point outPoint = new Point();

    private static final String INPUT_HEIGHT_KEY = "soft_input_height";

    private DisplayUtils() {
    }

    public static int getScreenWidthPixelsFromResource(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 gives 27.5 + 0.5, which becomes 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dp(Context context, float dp) {
        return dp2px(context, dp);
    }

    public static int px2dp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }

    /** The screen size in pixels, also kept in outPoint. */
    public static Point getScreenPoint(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For an Activity, the real metrics of the default display give the full screen, system
        // bars included.
        if (context instanceof Activity) {
            metrics = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }
        outPoint = new Point(metrics.widthPixels, metrics.heightPixels);
        return outPoint;
    }

    /** Remembers the soft keyboard height, so input panels can open at that height. */
    public static void saveInputHeight(int height) {
        SharedPreferencesHelper.putInt(AppContextWrapper.Companion.getApplicationContext(), INPUT_HEIGHT_KEY, height);
    }

    /**
     * defHeight is the fallback for when no height has been saved yet.
     */
    public static int getInputHeight(Context context, int defHeight) {
        return SharedPreferencesHelper.getInt(context, INPUT_HEIGHT_KEY, defHeight);
    }
}
