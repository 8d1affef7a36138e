/*
 * A bar that fills its width from the left in proportion to a 0 to 100 rate, drawn over a light
 * grey background.
 */
package com.evnovik.im.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A flat progress bar; the primary rate is a percentage (0 to 100).
 */
public class LinearProgressView extends View {
    private final Paint background = new Paint();
    private final Paint primary = new Paint();
    private float primaryRate;

    public LinearProgressView(Context context) {
        this(context, null);
    }

    public LinearProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        background.setColor(0xFFE5E5E5);
        primary.setColor(0xFF2F7CF6);
    }

    public void setPrimaryRate(float rate) {
        // Out-of-range values are clamped: 150 becomes 100 and -5 becomes 0.
        primaryRate = Math.max(0f, Math.min(100f, rate));
        invalidate();
    }

    public float getPrimaryRate() {
        return primaryRate;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), background);
        // At width 400 and rate 25, the blue part is 100 px wide.
        canvas.drawRect(0, 0, getWidth() * primaryRate / 100f, getHeight(), primary);
    }
}
