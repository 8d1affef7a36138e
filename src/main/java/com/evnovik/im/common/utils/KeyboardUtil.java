/*
 * Tracks the keyboard on every global layout pass of the decor view by comparing the visible
 * window frame with the root view's height. A callback fires only when the shown state or the
 * reported height differs from the last report. Each setter call registers its own layout
 * listener.
 */
package com.evnovik.im.common.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's window for the soft keyboard opening and closing (the visible part of the
 * window shrinking by more than a fifth of the screen), with the keyboard's height.
 */
public class KeyboardUtil {
    private final View root;
    private boolean shown;
    /**
     * No report ever carries -1, so the first pass with the keyboard hidden (reported 0) still
     * sends a hide callback.
     */
    private int lastHeight = -1;

    public KeyboardUtil(Activity activity) {
        this.root = activity.getWindow().getDecorView();
    }

    private void watch(final OnKeyboardChangeListener listener) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect frame = new Rect();
                root.getWindowVisibleDisplayFrame(frame);
                int screen = root.getRootView().getHeight();
                // For example, a screen of 2000 with a frame bottom of 1200 gives a height of 800;
                // max with 0 guards a frame bottom past the screen height.
                int height = Math.max(0, screen - frame.bottom);
                // With a screen of 2000 the threshold is 400 (integer division), so a 150 px
                // navigation bar counts as hidden and reports 0.
                boolean nowShown = height > screen / 5;
                int reported = nowShown ? height : 0;
                if (nowShown != shown || reported != lastHeight) {
                    shown = nowShown;
                    lastHeight = reported;
                    listener.onKeyboardChange(nowShown, reported);
                }
            }
        });
    }

    public void setOnKeyboardChangeListener(OnKeyboardChangeListener listener) {
        watch(listener);
    }

    /**
     * Adapts the two-method listener to the single callback by branching on the shown flag.
     */
    public void setOnKeyboardChangeListener(final KeyboardChangeListener listener) {
        watch((isKeyboardShow, keyboardHeight) -> {
            if (isKeyboardShow) listener.onKeyboardShow(keyboardHeight);
            else listener.onKeyboardHide();
        });
    }

    public interface OnKeyboardChangeListener {
        void onKeyboardChange(boolean isKeyboardShow, int keyboardHeight);
    }

    public interface KeyboardChangeListener {
        void onKeyboardShow(int height);

        void onKeyboardHide();
    }
}
