package com.vanniktech.emoji.q;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clicks on touch down and keeps clicking while the view stays pressed.
 */
public final class d_2 implements View.OnTouchListener {
    final Handler handler = new Handler();
    final View.OnClickListener clickListener;
    // delay between repeated clicks
    final long normalInterval;
    // delay before the first repeated click
    private final long initialInterval;
    // view currently held down
    View downView;
    /**
     * Reschedules itself before clicking, so repeats continue every normalInterval ms for as long
     * as downView stays set.
     */
    private final Runnable handlerRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing downView on release makes a repeat that is already queued do nothing.
            if (downView != null) {
                // Keeps at most one pending repeat tagged with this view.
                handler.removeCallbacksAndMessages(downView);
                handler.postAtTime(this, downView, SystemClock.uptimeMillis() + normalInterval);
                clickListener.onClick(downView);
            }
        }
    };

    /**
     * Delays are in milliseconds, measured against uptimeMillis. Zero is allowed and negative
     * values throw.
     */
    public d_2(final long initialDelay, final long repeatInterval, final View.OnClickListener clickListener) {
        if (clickListener == null) {
            throw new IllegalArgumentException("null runnable");
        }

        if (initialDelay < 0 || repeatInterval < 0) {
            throw new IllegalArgumentException("negative interval");
        }

        this.initialInterval = initialDelay;
        this.normalInterval = repeatInterval;
        this.clickListener = clickListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(handlerRunnable);
                handler.postAtTime(handlerRunnable, downView, SystemClock.uptimeMillis() + initialInterval);
                downView = view;
                downView.setPressed(true);
                // The first click fires immediately on down. Repeats start only after
                // initialDelay.
                clickListener.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                handler.removeCallbacksAndMessages(downView);
                downView.setPressed(false);
                downView = null;
                return true;
            default:
                break;
        }

        // Moves and other actions are not consumed.
        return false;
    }
}
