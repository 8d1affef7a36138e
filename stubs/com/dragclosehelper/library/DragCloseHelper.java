/*
 * Stand-in for DragCloseHelper (com.dragclosehelper.library.DragCloseHelper), which only JitPack serves: lets a
 * preview screen be dragged away. Fed the activity's touch events, it moves and shrinks the child view with a
 * vertical drag while the parent's background fades; on release past a sixth of the parent's height it reports
 * dragClose(true), otherwise it puts the view back and reports dragCancel(). The listener can veto a drag
 * (intercept) while the content itself uses the gesture, e.g. a zoomed picture.
 */
package com.dragclosehelper.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class DragCloseHelper {
    public interface DragCloseListener {
        /** True while the content wants the touch itself; no drag starts then. */
        boolean intercept();

        void dragStart();

        /** How far the drag has gone, 0 to 1 of the parent's height. */
        void dragging(float percent);

        void dragCancel();

        /** The view was dragged far enough: the screen should close. */
        void dragClose(boolean close);
    }

    private static final float MIN_SCALE = 0.4f;

    private final int touchSlop;
    private View parentView;
    private View childView;
    private DragCloseListener listener;
    private float downX;
    private float downY;
    private boolean dragging;

    public DragCloseHelper(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDragCloseViews(View parentView, View childView) {
        this.parentView = parentView;
        this.childView = childView;
    }

    public void setDragCloseListener(DragCloseListener listener) {
        this.listener = listener;
    }

    /** Returns true when the event was used for dragging and must not go on to the views. */
    public boolean handleEvent(MotionEvent event) {
        if (parentView == null || childView == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (event.getPointerCount() > 1) {
                    if (dragging) {
                        reset();
                    }
                    return false;
                }
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                if (!dragging) {
                    if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)
                            || (listener != null && listener.intercept())) {
                        return false;
                    }
                    dragging = true;
                    if (listener != null) {
                        listener.dragStart();
                    }
                }
                float percent = Math.min(1f, Math.abs(dy) / Math.max(1, parentView.getHeight()));
                float scale = Math.max(MIN_SCALE, 1f - percent);
                childView.setTranslationX(dx);
                childView.setTranslationY(dy);
                childView.setScaleX(scale);
                childView.setScaleY(scale);
                setBackgroundAlpha(1f - percent);
                if (listener != null) {
                    listener.dragging(percent);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!dragging) {
                    return false;
                }
                dragging = false;
                float dy = event.getRawY() - downY;
                if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dy) > parentView.getHeight() / 6f) {
                    if (listener != null) {
                        listener.dragClose(true);
                    }
                } else {
                    reset();
                }
                return true;
            }
            default:
                return dragging;
        }
    }

    private void reset() {
        dragging = false;
        childView.animate().translationX(0).translationY(0).scaleX(1).scaleY(1).setDuration(200).start();
        setBackgroundAlpha(1f);
        if (listener != null) {
            listener.dragCancel();
        }
    }

    private void setBackgroundAlpha(float alpha) {
        Drawable background = parentView.getBackground();
        if (background != null) {
            background.mutate().setAlpha((int) (255 * alpha));
        }
    }
}
