/*
 * Draws the progress in three layers on each onDraw: a dim full-circle track, a short fixed bar
 * only while the value is 0, and a bright arc swept clockwise from twelve o'clock. The value is
 * clamped by setValue and only shown by drawing; each colour setter invalidates so the next draw
 * uses it.
 */
package com.evnovik.im.common.widget.progress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise with the progress (0 to 100) over a picture being transferred, the
 * percentage written in its middle.
 */
public class CircleProgressView extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint spin = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float value;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        track.setStyle(Paint.Style.STROKE);
        track.setStrokeWidth(3 * density);
        track.setColor(0x66FFFFFF);
        arc.setStyle(Paint.Style.STROKE);
        arc.setStrokeWidth(3 * density);
        arc.setColor(Color.WHITE);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(11 * density);
        // Copies the text paint's settings at construction time, so the "%" starts with the
        // number's size, alignment and colour, and only setUnitColor later sets it apart.
        unit.set(text);
        // The spin bar is copied from the arc here, so setBarColor afterwards does not change the
        // spin bar's colour.
        spin.set(arc);
    }

    public void setBarColor(int color) {
        arc.setColor(color);
        invalidate();
    }

    public void setTextColor(int color) {
        text.setColor(color);
        invalidate();
    }

    /** The colour of the short bar shown while nothing has arrived yet. */
    public void setSpinBarColor(int color) {
        spin.setColor(color);
        invalidate();
    }

    /** The colour of the "%" after the number. */
    public void setUnitColor(int color) {
        unit.setColor(color);
        invalidate();
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        // Keeps the sweep within one turn: 150 becomes 100 and -5 becomes 0.
        this.value = Math.max(0f, Math.min(100f, value));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the oval's edge, so the oval is inset by the stroke width to
        // keep the ring from being cut off at the view's bounds.
        float inset = track.getStrokeWidth();
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, 0, 360, false, track);
        if (value == 0) canvas.drawArc(oval, -90, 40, false, spin);
        // The sweep is proportional to the value: 25 gives 90 degrees, ending at three o'clock.
        canvas.drawArc(oval, -90, 360 * value / 100f, false, arc);
        // Truncates, so 99.9 shows as 99.
        String number = String.valueOf((int) value);
        float width = text.measureText(number) + unit.measureText("%");
        float y = getHeight() / 2f - (text.descent() + text.ascent()) / 2;
        // Centres number and "%" together: with width 100, a number 12 wide and "%" 8 wide, the
        // pair spans 40 to 60; the number is centred at 46 and the "%" at 56.
        canvas.drawText(number, (getWidth() - width + text.measureText(number)) / 2f, y, text);
        canvas.drawText("%", (getWidth() + width - unit.measureText("%")) / 2f, y, unit);
    }
}
