/*
 * Draws an image view clipped to a rounded rectangle of cornerRadius, and when moreNum is above
 * zero lays a translucent black layer and a centered white "+moreNum" label over the picture. Both
 * setters store the value and invalidate, so the next onDraw uses it, and the clip is rebuilt from
 * the current size on every draw.
 */
package com.evnovik.im.views.ninegridimage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A picture of the nine-picture grid: rounded corners, and on the last shown picture a dimmed
 * "+N" for the N pictures left out.
 */
public class NiceImageView extends AppCompatImageView {
    private final Path clip = new Path();
    private final RectF rect = new RectF();
    private final Paint shade = new Paint();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int cornerRadius;
    private int moreNum;

    public NiceImageView(Context context) {
        this(context, null);
    }

    public NiceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        shade.setColor(0x88000000);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        // 24 scaled pixels, so the label follows the user's font size setting.
        text.setTextSize(24 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        invalidate();
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    /** 0 shows no overlay. */
    public void setMoreNum(int moreNum) {
        this.moreNum = moreNum;
        invalidate();
    }

    public int getMoreNum() {
        return moreNum;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, getWidth(), getHeight());
        clip.reset();
        clip.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        canvas.save();
        // The clip covers both the image drawn by super.onDraw and the overlay, and the restore
        // below undoes it.
        canvas.clipPath(clip);
        super.onDraw(canvas);
        if (moreNum > 0) {
            canvas.drawRect(rect, shade);
            // The baseline sits half of (descent + ascent) below the center, which centers the
            // glyphs vertically: with ascent -22 and descent 6 the baseline lands 8 pixels below
            // the center line.
            canvas.drawText("+" + moreNum, getWidth() / 2f, getHeight() / 2f - (text.descent() + text.ascent()) / 2, text);
        }
        canvas.restore();
    }
}
