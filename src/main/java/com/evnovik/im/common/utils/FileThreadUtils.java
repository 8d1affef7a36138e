package com.evnovik.im.common.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task's doInBackground on a cached pool and hands its result to onSuccess (or the
 * exception to onFail) on the main thread.
 */
public final class FileThreadUtils {
    private static final ExecutorService CACHED = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private FileThreadUtils() {
    }

    public static <T> void executeByCached(final Task<T> task) {
        CACHED.execute(() -> {
            try {
                final T result = task.doInBackground();
                MAIN.post(() -> task.onSuccess(result));
            } catch (final Throwable t) {
                MAIN.post(() -> task.onFail(t));
            }
        });
    }

    public abstract static class Task<T> {
        public abstract T doInBackground() throws Throwable;

        public abstract void onSuccess(T result);

        public abstract void onFail(Throwable t);
    }

    /** A task whose failure is only logged. */
    public abstract static class SimpleTask<T> extends Task<T> {
        @Override
        public void onFail(Throwable t) {
            LogUtils.e("FileThreadUtils", String.valueOf(t));
        }
    }
}
