package com.evnovik.im.common.utils;

import android.app.Activity;

public final class PixelUtil {
    private PixelUtil() {
    }

    /** Whether the tab screens should fit the system bars: true unless the window draws edge to edge. */
    public static boolean isFitSystem(Activity activity) {
        if (activity == null) return true;
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        return (flags & android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) == 0;
    }
}
