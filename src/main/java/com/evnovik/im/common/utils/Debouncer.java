package com.evnovik.im.common.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs only the last of a burst of runnables, once the window has passed without a newer one.
 */
public class Debouncer<T extends Runnable> {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long threshold;

    /** threshold: the quiet time in milliseconds. */
    public Debouncer(long threshold) {
        this.threshold = threshold;
    }

    public void publish(T runnable) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(runnable, threshold);
    }

    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }
}
