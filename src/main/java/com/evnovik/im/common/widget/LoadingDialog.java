package com.evnovik.im.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.evnovik.im.common.R;

/**
 * A dialog with a spinner and an optional message, shown while a screen waits.
 */
public class LoadingDialog extends Dialog {
    private CharSequence message;
    private TextView tvTips;

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setContentView(R.layout.dialog_loading);
        tvTips = findViewById(R.id.dialog_tv_tips);
        setMessage(null);
    }

    public CharSequence getMessage() {
        return message;
    }

    /** Null or empty hides the text. */
    public void setMessage(CharSequence message) {
        this.message = message;
        if (tvTips == null) return;
        tvTips.setText(message);
        tvTips.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }
}
