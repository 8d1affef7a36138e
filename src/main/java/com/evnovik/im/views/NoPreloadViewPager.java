package com.evnovik.im.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of the full-screen previews: pages are loaded as they are reached, keeping as few
 * neighbours as the pager allows.
 */
public class NoPreloadViewPager extends ViewPager {
    public NoPreloadViewPager(Context context) {
        super(context);
    }

    public NoPreloadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The page events of this pager. */
    public interface OnPageChangeListener extends ViewPager.OnPageChangeListener {
    }
}
