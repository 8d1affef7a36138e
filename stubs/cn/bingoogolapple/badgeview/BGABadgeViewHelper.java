/*
 * Stand-in for BGABadgeView (cn.bingoogolapple.badgeview.BGABadgeViewHelper), which no registry serves: holds a
 * badge's text and colours and draws it as a rounded label filling its view.
 */
package cn.bingoogolapple.badgeview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Holds the badge text and paints for its view: showing or hiding the text re-lays out and redraws
 * the view, size() measures a pill at least as wide as tall, and draw() fills the whole view with
 * it, text centred.
 */
public class BGABadgeViewHelper {
    private final View view;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    BGABadgeViewHelper(View view) {
        this.view = view;
        float density = view.getResources().getDisplayMetrics().density;
        backgroundPaint.setColor(0xFFF44336);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(10 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBadgeBgColorInt(int color) {
        backgroundPaint.setColor(color);
        view.invalidate();
    }

    void showTextBadge(String badgeText) {
        text = badgeText == null ? "" : badgeText;
        view.requestLayout();
        view.invalidate();
    }

    void hiddenBadge() {
        text = null;
        view.requestLayout();
        view.invalidate();
    }

    /** Width and height of the badge, 0 x 0 while hidden. */
    int[] size() {
        if (text == null) {
            return new int[]{0, 0};
        }
        float density = view.getResources().getDisplayMetrics().density;
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float height = metrics.descent - metrics.ascent + 4 * density;
        float width = Math.max(height, textPaint.measureText(text) + 8 * density);
        return new int[]{(int) Math.ceil(width), (int) Math.ceil(height)};
    }

    void draw(Canvas canvas) {
        if (text == null) {
            return;
        }
        RectF box = new RectF(0, 0, view.getWidth(), view.getHeight());
        float radius = box.height() / 2;
        canvas.drawRoundRect(box, radius, radius, backgroundPaint);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        canvas.drawText(text, box.centerX(), box.centerY() - (metrics.ascent + metrics.descent) / 2, textPaint);
    }
}
