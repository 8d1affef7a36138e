package com.evnovik.im.common.utils;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Toast;

import com.evnovik.im.common.context.AppContextWrapper;

/**
 * Toasts on the application context, from any thread; empty texts are not shown. The offset
 * variants show the toast in the middle of the screen.
 */
public final class ToastUtils {
    private static final ToastUtils INSTANCE = new ToastUtils();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ToastUtils() {
    }

    public static ToastUtils getInstance() {
        return INSTANCE;
    }

    public void shortToast(String text) {
        show(text, Toast.LENGTH_SHORT, false);
    }

    public void longToast(String text) {
        show(text, Toast.LENGTH_LONG, false);
    }

    public void shortToastOffset(String text) {
        show(text, Toast.LENGTH_SHORT, true);
    }

    public void longToastOffset(String text) {
        show(text, Toast.LENGTH_LONG, true);
    }

    /** A hint about double-tapping, long enough to read, in the middle of the screen. */
    public void showDoubleClickHintToast(String text) {
        show(text, Toast.LENGTH_LONG, true);
    }

    private void show(final String text, final int duration, final boolean center) {
        if (TextUtils.isEmpty(text)) return;
        Runnable task = () -> {
            Toast toast = Toast.makeText(AppContextWrapper.Companion.getApplicationContext(), text, duration);
            if (center) toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        };
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else handler.post(task);
    }
}
