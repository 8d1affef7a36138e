package com.evnovik.im.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/**
 * A switch that shows a setting's state but does not flip itself when tapped: the screen's click
 * listener decides and calls setChecked, often only after the server agreed.
 */
public class Switch extends SwitchCompat {
    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void toggle() {
    }

    /** Colours the track with color while switched on (grey while off). */
    public void setOverrideColor(int color) {
        setTrackTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{color, 0xFFBDBDBD}));
    }

    /** Flips the shown state and returns the new one. */
    public boolean reverse() {
        setChecked(!isChecked());
        return isChecked();
    }
}
