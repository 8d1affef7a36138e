/*
 * Reserves a gap above each group's first row and paints group headers into it, finding groups
 * through isFirstInGroup and getGroupName. getItemOffsets makes the gaps. onDrawOver paints the
 * headers, pins the header of child 0 to the top and lets the next group's header push it up.
 * Items with a null group name get no gap and no header. Settings are written only through the
 * Builder.
 */
package com.evnovik.im.common.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.common.listener.GroupListener;
import com.evnovik.im.common.listener.OnGroupClickListener;

/**
 * Draws a text header (the group name) above the first row of each group, and keeps the current
 * group's header stuck to the top of the list. A tap on a header is reported with the group's
 * first position.
 */
public class StickyDecoration extends BaseDecoration {
    /**
     * Header height in pixels; it is also the gap reserved above a group's first row and the
     * height of the tap band.
     */
    private int groupHeight = 80;
    private int groupBackground = 0xFFF5F5F5;
    private int divideColor = 0xFFEEEEEE;
    /**
     * Zero by default, which means no gap and no line between rows.
     */
    private int divideHeight = 0;
    private int textSideMargin = 20;
    private OnGroupClickListener onGroupClickListener;
    private final Paint backgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dividePaint = new Paint();
    private boolean touchAttached;

    private StickyDecoration(GroupListener groupListener) {
        super(groupListener);
        textPaint.setColor(0xFF333333);
        textPaint.setTextSize(40);
    }

    /**
     * A grid puts several items in one row, so first-row checks need the span count; any other
     * layout manager counts as one span.
     */
    private int spanCount(RecyclerView parent) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        return manager instanceof GridLayoutManager ? ((GridLayoutManager) manager).getSpanCount() : 1;
    }

    /** True when the item sits in the first row of its group. */
    private boolean isInFirstRow(int position, int spanCount) {
        // Walks back one position at a time to the group's first item. With 3 spans and a group
        // starting at 10, position 12 gives 2 < 3 (first row), but 13 gives 3 (not first row).
        int start = position;
        while (start > 0 && !isFirstInGroup(start)) start--;
        return position - start < spanCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views without an adapter position and items with no group name get no offset from this
        // decoration.
        if (position == RecyclerView.NO_POSITION || getGroupName(position) == null) return;
        if (isInFirstRow(position, spanCount(parent))) outRect.top = groupHeight;
        else outRect.top = divideHeight;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        attachTouch(parent);
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        backgroundPaint.setColor(groupBackground);
        dividePaint.setColor(divideColor);
        String drawnSticky = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION) continue;
            String name = getGroupName(position);
            if (name == null) continue;
            // Child 0 gets the pinned header even in the middle of a group. A later child gets a
            // header only when it starts a group whose name differs from the header last drawn.
            if (i == 0 || (isFirstInGroup(position) && !name.equals(drawnSticky))) {
                // With height 80, a child 0 whose top is 30 gives bottom 80, so the header is
                // pinned at 0..80. A group start whose top is 300 gets its header at 220..300,
                // inside its gap.
                int bottom = Math.max(groupHeight, child.getTop());
                if (i == 0) {
                    int next = position + spanCount(parent);
                    // Finds the next group's first item so that its header can push the pinned one
                    // away.
                    if (next < state.getItemCount() && isFirstInGroup(nextGroupStart(position, state.getItemCount()))) {
                        View nextChild = findChildFor(parent, nextGroupStart(position, state.getItemCount()));
                        if (nextChild != null && nextChild.getTop() - groupHeight < groupHeight) {
                            // If the next group's item top is 120, then 120 - 80 = 40, and the
                            // pinned header is drawn at -40..40, half slid off the top.
                            bottom = Math.min(bottom, nextChild.getTop() - groupHeight);
                        }
                    }
                }
                drawHeader(c, name, left, right, bottom);
                drawnSticky = name;
            } else if (divideHeight > 0) {
                // Paints divideColor into the strip just above this child's top.
                c.drawRect(left, child.getTop() - divideHeight, right, child.getTop(), dividePaint);
            }
        }
    }

    private int nextGroupStart(int position, int count) {
        int p = position + 1;
        while (p < count && !isFirstInGroup(p)) p++;
        return p;
    }

    private View findChildFor(RecyclerView parent, int position) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) == position) return child;
        }
        return null;
    }

    private void drawHeader(Canvas c, String name, int left, int right, int bottom) {
        int top = bottom - groupHeight;
        c.drawRect(left, top, right, bottom, backgroundPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Centres the text vertically, since the font's top metric is negative: with height 80,
        // top -37 and bottom 10, the baseline sits (80 - 10 + 37) / 2 = 53.5 below the header's
        // top.
        float baseline = top + (groupHeight - fm.bottom - fm.top) / 2f;
        c.drawText(name, left + textSideMargin, baseline, textPaint);
    }

    private void attachTouch(final RecyclerView parent) {
        // Until a listener is set, each draw checks again, so a listener set after the first draw
        // is still attached.
        if (touchAttached || onGroupClickListener == null) return;
        touchAttached = true;
        parent.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                if (e.getAction() != MotionEvent.ACTION_UP) return false;
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View child = rv.getChildAt(i);
                    int position = rv.getChildAdapterPosition(child);
                    if (position == RecyclerView.NO_POSITION || !isFirstInGroup(position)) continue;
                    // The hit band is the groupHeight gap above each visible group start.
                    if (e.getY() >= child.getTop() - groupHeight && e.getY() < child.getTop()) {
                        onGroupClickListener.onClick(position, 0);
                        // Returning true intercepts the gesture, so the item under the header does
                        // not also receive it.
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Each setter writes straight into the one decoration this Builder created. build therefore
     * returns that same object every time, and setter calls made after build still change it.
     */
    public static class Builder {
        private final StickyDecoration decoration;

        private Builder(GroupListener listener) {
            decoration = new StickyDecoration(listener);
        }

        public static Builder init(GroupListener listener) {
            return new Builder(listener);
        }

        public Builder setGroupBackground(int color) {
            decoration.groupBackground = color;
            return this;
        }

        public Builder setGroupHeight(int height) {
            decoration.groupHeight = height;
            return this;
        }

        public Builder setDivideColor(int color) {
            decoration.divideColor = color;
            return this;
        }

        public Builder setDivideHeight(int height) {
            decoration.divideHeight = height;
            return this;
        }

        public Builder setGroupTextColor(int color) {
            decoration.textPaint.setColor(color);
            return this;
        }

        public Builder setGroupTextSize(int size) {
            decoration.textPaint.setTextSize(size);
            return this;
        }

        public Builder setTextSideMargin(int margin) {
            decoration.textSideMargin = margin;
            return this;
        }

        public Builder setOnClickListener(OnGroupClickListener listener) {
            decoration.onGroupClickListener = listener;
            return this;
        }

        public StickyDecoration build() {
            return decoration;
        }
    }
}
