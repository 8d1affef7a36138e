/*
 * getItemOffsets reserves a gap of size() pixels after every row: below it for VERTICAL, to its
 * right otherwise. onDraw paints the drawable into that gap for each visible child except the
 * adapter's last item. Both use size(), so the painted strip and the reserved gap stay equal, and
 * replacing the drawable changes both.
 */
package com.evnovik.im.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Lines between list rows (orientation 1: vertical lists, a line under each row but the last),
 * starting marginStart pixels in from the left.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private final int orientation;
    private Drawable drawable;
    private int marginStart;

    public DividerItemDecoration(Context context, int orientation) {
        this.orientation = orientation;
        // The default divider is an opaque light grey ColorDrawable.
        this.drawable = new ColorDrawable(0xFFDDDDDD);
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setMarginStart(int marginStart) {
        this.marginStart = marginStart;
    }

    public int getMarginStart() {
        return marginStart;
    }

    private int size() {
        // A ColorDrawable reports an intrinsic size of -1, so the default divider falls back to 1
        // px; a drawable with a real height (vertical) or width (otherwise) uses that instead.
        int size = orientation == VERTICAL ? drawable.getIntrinsicHeight() : drawable.getIntrinsicWidth();
        return size > 0 ? size : 1;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (orientation == VERTICAL) outRect.set(0, 0, 0, size());
        else outRect.set(0, 0, size(), 0);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            // Skips only the child at the last adapter position, for example position 4 with 5
            // items; its reserved gap stays empty.
            if (parent.getChildAdapterPosition(child) == state.getItemCount() - 1) continue;
            if (orientation == VERTICAL) {
                int top = child.getBottom();
                // The line runs from the left padding plus marginStart to the right padding edge,
                // starting at the child's bottom; for example, bottom 120 and size 1 fill 120 to
                // 121.
                drawable.setBounds(parent.getPaddingLeft() + marginStart, top, parent.getWidth() - parent.getPaddingRight(), top + size());
            } else {
                int left = child.getRight();
                // In this branch marginStart is applied from the top padding instead.
                drawable.setBounds(left, parent.getPaddingTop() + marginStart, left + size(), parent.getHeight() - parent.getPaddingBottom());
            }
            drawable.draw(c);
        }
    }
}
