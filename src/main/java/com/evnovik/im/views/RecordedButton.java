/*
 * ACTION_DOWN posts a Runnable for 400 ms later; if the finger lifts first, it is removed and the
 * touch counts as a click. Otherwise it marks a long press and calls onLongClick, and the caller
 * then feeds the recorded time through setProgress. setProgress redraws the ring and calls onOver
 * once the value reaches max. After onOver, a lift no longer calls onLift.
 */
package com.evnovik.im.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The shutter of the camera screens: a tap takes a photo, holding records (the ring fills with
 * the progress up to max), lifting ends the recording; reaching max ends it too (onOver).
 */
public class RecordedButton extends View {
    private static final long LONG_PRESS_MS = 400;
    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Bound to the main looper, so the long-press callback runs on the UI thread like the touch
     * events.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGestureListener onGestureListener;
    private float max = 1f;
    private float progress;
    private boolean longPressed;
    private boolean over;

    /**
     * longPressed is set before the listener runs, so a setProgress made from onLongClick already
     * counts as recording.
     */
    private final Runnable longPress = () -> {
        longPressed = true;
        if (onGestureListener != null) onGestureListener.onLongClick();
    };

    public RecordedButton(Context context) {
        this(context, null);
    }

    public RecordedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setColor(0xFFFFFFFF);
        ring.setColor(0xFF2F7CF6);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    public void setOnGestureListener(OnGestureListener listener) {
        this.onGestureListener = listener;
    }

    public void setMax(float max) {
        // Clamped to at least 1, so progress / max in onDraw never divides by zero or by a
        // negative; setMax(0) gives 1.
        this.max = Math.max(1f, max);
    }

    public void setMax(int max) {
        setMax((float) max);
    }

    /** The recorded time; reaching max ends the recording. */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
        // over makes onOver fire once per press; progress set outside a long press only redraws.
        if (longPressed && !over && progress >= max) {
            over = true;
            if (onGestureListener != null) onGestureListener.onOver();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                longPressed = false;
                // Both flags reset on every new touch, so a finished recording does not affect the
                // next one.
                over = false;
                handler.postDelayed(longPress, LONG_PRESS_MS);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(longPress);
                if (onGestureListener != null) {
                    if (!longPressed) {
                        // A cancelled short touch, for example one taken over by a parent, is not
                        // a click.
                        if (event.getAction() == MotionEvent.ACTION_UP) onGestureListener.onClick();
                    } else if (!over) onGestureListener.onLift();
                }
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The radius leaves room for the stroke, which is centred on the oval's edge; the white
        // disc is 80% of it.
        float radius = Math.min(cx, cy) - ring.getStrokeWidth();
        canvas.drawCircle(cx, cy, radius * 0.8f, circle);
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // The sweep starts at 12 o'clock and runs clockwise; progress 5 of max 10 draws 180
        // degrees, and values past max stay a full circle.
        canvas.drawArc(oval, -90, 360 * Math.min(1f, progress / max), false, ring);
    }

    public interface OnGestureListener {
        void onLongClick();

        void onClick();

        void onLift();

        void onOver();
    }
}
