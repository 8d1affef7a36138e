/*
 * Finds a child view by id and casts it to the View subtype the caller's variable expects.
 */
package com.evnovik.im.common.utils;

import android.view.View;

public final class Utils {
    private Utils() {
    }

    /** findViewById typed by the receiving variable. */
    @SuppressWarnings("unchecked")
    public static <T extends View> T findViewsById(View view, int id) {
        return (T) view.findViewById(id);
    }
}
