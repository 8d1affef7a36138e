/*
 * Draws an image and then paints a caller-supplied drawable over it, stretched to the whole view.
 * setForeground stores the drawable in its own field, and onDraw reads that field after the image
 * is drawn, so the overlay always lands on top.
 */
package com.evnovik.im.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import org.jetbrains.annotations.NotNull;

public final class ForegroundImageView extends AppCompatImageView {
    private Drawable mForeground;

    @Override
    protected void onDraw(@NotNull Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn over the image until setForeground has been called, because the field
        // starts as null.
        if (this.mForeground != null) {
            this.mForeground.setBounds(0, 0, this.getWidth(), this.getHeight());
            this.mForeground.draw(canvas);
        }

    }

    @Override
    public void setForeground(@NotNull Drawable foreground) {
        this.mForeground = foreground;
        // Measure spec 0 is UNSPECIFIED, giving a size before layout. onDraw sets the bounds again
        // to the view's laid-out size.
        this.measure(0, 0);
        if (this.mForeground != null) {
            this.mForeground.setBounds(0, 0, this.getMeasuredWidth(), this.getMeasuredHeight());
        }

        // Requests a redraw so that onDraw paints the new overlay.
        this.invalidate();
    }

    public ForegroundImageView(@NotNull Context context) {
        super(context);
    }

    public ForegroundImageView(@NotNull Context context, @NotNull AttributeSet attrs) {
        super(context, attrs);
    }

    public ForegroundImageView(@NotNull Context context, @NotNull AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
