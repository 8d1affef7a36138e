package com.evnovik.im.common.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The one-tap clear edit text of the login and register forms.
 */
public class OneKeyClearEditText extends ClearEditText {
    public OneKeyClearEditText(Context context) {
        super(context);
    }

    public OneKeyClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
