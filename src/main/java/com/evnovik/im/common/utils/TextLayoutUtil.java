package com.evnovik.im.common.utils;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

/**
 * Screen size and character offsets in a TextView, for the text selection handles.
 */
public final class TextLayoutUtil {
    private TextLayoutUtil() {
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int dp2px(Context context, float dp) {
        return DisplayUtils.dp2px(context, dp);
    }

    /** The character offset at the point (x, y) of the view. */
    public static int getPreciseOffset(TextView textView, int x, int y) {
        Layout layout = textView.getLayout();
        if (layout == null) return -1;
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        if (offset > 0 && offset < textView.getText().length() && layout.getPrimaryHorizontal(offset) > x) {
            return offset - 1;
        }
        return offset;
    }

    /**
     * Like getPreciseOffset, but keeps the previous offset while the point is still within half a
     * character of it, so a handle doesn't flicker between neighbours.
     */
    public static int getHysteresisOffset(TextView textView, int x, int y, int previousOffset) {
        Layout layout = textView.getLayout();
        if (layout == null) return -1;
        int line = layout.getLineForVertical(y);
        if (isEndOfLineOffset(layout, previousOffset)) {
            int left = (int) layout.getPrimaryHorizontal(previousOffset - 1);
            int right = (int) layout.getLineRight(line);
            int threshold = (right - left) / 2;
            if (line == layout.getLineForOffset(previousOffset - 1) && x > right - threshold) {
                return previousOffset;
            }
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        if (!isEndOfLineOffset(layout, offset - 1)) return offset;
        int left = (int) layout.getPrimaryHorizontal(offset - 1);
        int right = (int) layout.getLineRight(line);
        return x > right - (right - left) / 2 ? offset : offset - 1;
    }

    private static boolean isEndOfLineOffset(Layout layout, int offset) {
        return offset > 0 && layout.getLineForOffset(offset) == layout.getLineForOffset(offset - 1) + 1;
    }
}
