/*
 * An emoji-capable text view that creates a text-selection helper as soon as it is constructed.
 * The helper gets a selection color, 20 dp cursor handles and a handle color, and any select
 * listener set on the view is passed on to it.
 */
package com.evnovik.im.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.vanniktech.emoji.EmojiTextView;
import com.evnovik.im.R;
import com.evnovik.im.common.listener.OnSelectListener;

/**
 * 可选择 Text的 View
 */
public final class SelectableTextView extends EmojiTextView {

    public SelectableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The helper must exist before setOnSelectListener is called, because that method uses it
        // directly.
        init();
    }

    public SelectableTextView(Context context) {
        this(context, null);
    }
    private OnSelectListener onSelectListener;
    private SelectableTextHelper mSelectableTextHelper;

    private void init() {
        mSelectableTextHelper = new SelectableTextHelper.Builder(this)
                .setSelectedColor(ContextCompat.getColor(getContext(), R.color.select_color))
                .setCursorHandleSizeInDp(20)
                .setCursorHandleColor(ContextCompat.getColor(getContext(), R.color.textBlue))
                .build();
    }

    public final OnSelectListener getOnSelectListener() {
        return this.onSelectListener;
    }

    public final void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
        // The listener is kept here so the getter can return it, and it is also handed to the
        // helper, which is what actually reports selections.
        mSelectableTextHelper.setSelectListener(onSelectListener);
    }


}
