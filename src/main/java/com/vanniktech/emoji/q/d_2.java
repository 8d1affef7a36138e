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
    final Handler c = new Handler();
    final View.OnClickListener b;
    // delay between repeated clicks
    final long a;
    // delay before the first repeated click
    private final long d;
    // view currently held down
    View e;
    /**
     * Reschedules itself before clicking, so repeats continue every a ms for as long as e stays
     * set.
     */
    private final Runnable f = new Runnable() {
        @Override
        public void run() {
            // Clearing e on release makes a repeat that is already queued do nothing.
            if (e != null) {
                // Keeps at most one pending repeat tagged with this view.
                c.removeCallbacksAndMessages(e);
                c.postAtTime(this, e, SystemClock.uptimeMillis() + a);
                b.onClick(e);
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

        this.d = initialDelay;
        this.a = repeatInterval;
        this.b = clickListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {

        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                c.removeCallbacks(f);
                c.postAtTime(f, e, SystemClock.uptimeMillis() + d);
                e = view;
                e.setPressed(true);
                // The first click fires immediately on down. Repeats start only after
                // initialDelay.
                b.onClick(view);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                c.removeCallbacksAndMessages(e);
                e.setPressed(false);
                e = null;
                return true;
            default:
                break;
        }

        // Moves and other actions are not consumed.
        return false;
    }
}
