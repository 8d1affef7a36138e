/*
 * A panel that takes the keyboard's place. InputAwareLayout calls show with a height, and this
 * panel applies it to its layout height before becoming visible.
 */
package com.evnovik.im.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evnovik.im.common.utils.DisplayUtils;

/**
 * A panel shown in place of the soft keyboard (emoji, more actions), as tall as the keyboard was.
 */
public class KeyboardHeightFrameLayout extends FrameLayout implements InputAwareLayout.InputView {
    public KeyboardHeightFrameLayout(Context context) {
        this(context, null);
    }

    public KeyboardHeightFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void show(int height, boolean immediate) {
        // Null before the view is attached to a parent. In that case, only visibility changes.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = height;
            // setLayoutParams is needed so the new height triggers a layout pass.
            setLayoutParams(params);
        }
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide(boolean immediate) {
        setVisibility(View.GONE);
    }

    @Override
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    static int defaultHeight(Context context) {
        // Asks DisplayUtils for the input height, passing 260 dp in pixels as the second argument.
        return DisplayUtils.getInputHeight(context, DisplayUtils.dp2px(context, 260f));
    }
}
