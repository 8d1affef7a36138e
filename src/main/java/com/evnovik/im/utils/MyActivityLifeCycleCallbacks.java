/*
 * Keeps one static count of started activities across the process, raised in onActivityStarted and
 * lowered in onActivityStopped. isApplicationInForeground reads that count.
 */
package com.evnovik.im.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the started activities of the app: while one is started, the app is in the foreground.
 */
public class MyActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so every instance shares the count and it can be read without an instance.
     */
    private static int startedCount;

    public static boolean isApplicationInForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero, so a stop without a counted start, such as registering after an
        // activity had already started, cannot drive the count negative.
        if (startedCount > 0) startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
