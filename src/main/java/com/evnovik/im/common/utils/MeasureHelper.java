package com.evnovik.im.common.utils;

import android.content.Context;

import com.evnovik.im.common.context.AppContextWrapper;
import com.evnovik.im.core.model.MeasureModel;

/**
 * The size a picture or video thumbnail takes in a chat bubble: scaled with its aspect ratio so
 * the longer side is 180dp at most and the shorter side 80dp at least (and never above 180dp).
 */
public final class MeasureHelper {
    private static final float MAX_DP = 180f;
    private static final float MIN_DP = 80f;

    private MeasureHelper() {
    }

    public static MeasureModel getImageLayoutParams(int width, int height) {
        Context context = AppContextWrapper.Companion.getApplicationContext();
        return getImageLayoutParams(width, height, DisplayUtils.dp2px(context, MAX_DP), DisplayUtils.dp2px(context, MIN_DP));
    }

    static MeasureModel getImageLayoutParams(int width, int height, int max, int min) {
        MeasureModel model = new MeasureModel();
        if (width <= 0 || height <= 0) {
            model.setWidth(max);
            model.setHeight(max);
            return model;
        }
        double scale = (double) max / Math.max(width, height);
        double w = width * scale;
        double h = height * scale;
        double shorter = Math.min(w, h);
        if (shorter < min) {
            double grow = min / shorter;
            w = Math.min(max, w * grow);
            h = Math.min(max, h * grow);
        }
        model.setWidth((int) Math.round(w));
        model.setHeight((int) Math.round(h));
        return model;
    }
}
