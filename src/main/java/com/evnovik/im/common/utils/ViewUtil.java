package com.evnovik.im.common.utils;

import androidx.recyclerview.widget.RecyclerView;

public final class ViewUtil {
    private ViewUtil() {
    }

    /** True when the list can't scroll further down, i.e. the last item is fully shown. */
    public static boolean isVisBottom(RecyclerView recyclerView) {
        return recyclerView != null && !recyclerView.canScrollVertically(1);
    }
}
