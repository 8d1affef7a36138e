/*
 * A button that is disabled while a task runs. With shrinking on, start saves its width and makes
 * it as narrow as it is tall, and complete restores the width. Both calls ignore repeats and
 * notify the listener after the state change.
 */
package com.evnovik.im.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * A button that shows a running task: start disables it and tells the listener,
 * complete enables it again and tells the listener. With shrinking enabled it narrows
 * while loading.
 */
public class LoadingButton extends AppCompatButton {
    private OnLoadingListener listener;
    private boolean enableShrink = true;
    private boolean loading;
    private int normalWidth;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingButton setEnableShrink(boolean enable) {
        this.enableShrink = enable;
        return this;
    }

    public LoadingButton setOnLoadingListener(OnLoadingListener listener) {
        this.listener = listener;
        return this;
    }

    public boolean isLoading() {
        return loading;
    }

    public void start() {
        if (loading) return;
        loading = true;
        setEnabled(false);
        if (enableShrink) {
            // Saved so complete can restore it. It is 0 if the button had not been laid out yet.
            normalWidth = getWidth();
            // Needs layout params, so the button must already be in a layout. Width equal to
            // height makes the button square.
            getLayoutParams().width = getHeight();
            requestLayout();
        }
        if (listener != null) listener.onLoadingStart();
    }

    public void complete() {
        if (!loading) return;
        loading = false;
        setEnabled(true);
        // A saved width of 0 is not restored.
        if (enableShrink && normalWidth > 0) {
            getLayoutParams().width = normalWidth;
            requestLayout();
        }
        if (listener != null) listener.onCompleted();
    }

    public interface OnLoadingListener {
        void onLoadingStart();

        void onCompleted();
    }

    /**
     * Empty implementations, so a caller can override just one callback.
     */
    public static class OnLoadingListenerAdapter implements OnLoadingListener {
        @Override
        public void onLoadingStart() {
        }

        @Override
        public void onCompleted() {
        }
    }
}
