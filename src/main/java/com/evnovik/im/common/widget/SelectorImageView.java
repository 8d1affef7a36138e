/*
 * An image view that is clickable from the moment it is built and drops to 60% opacity while
 * pressed, returning to full opacity on release.
 */
package com.evnovik.im.common.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An icon button that dims while pressed.
 */
public class SelectorImageView extends AppCompatImageView {
    public SelectorImageView(Context context) {
        this(context, null);
    }

    public SelectorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        // Tied to the pressed state, so a cancelled touch also restores full opacity.
        setAlpha(pressed ? 0.6f : 1f);
    }
}
