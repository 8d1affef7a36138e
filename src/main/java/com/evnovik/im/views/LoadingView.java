/*
 * Adds constructors to ProgressBar, and the one used for XML inflation also switches to
 * indeterminate mode, so the bar spins without progress values.
 */
package com.evnovik.im.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A spinning loading indicator.
 */
public class LoadingView extends ProgressBar {
    public LoadingView(Context context) {
        super(context);
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
