/*
 * Shows theme colour choices with BaseQuickAdapter. Each item sets its colour resource as the
 * swatch background, shows its description and English name, and passes its select flag to the
 * mark view. The item whose English name is "WHITE" gets green text tones, and every other item
 * gets white tones.
 */
package com.evnovik.im.adapter;

import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.core.model.ThemeColorModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * @ Describe 换肤适配器
 */
public final class ThemeColorAdapter extends BaseQuickAdapter<ThemeColorModel, BaseViewHolder> {


    public ThemeColorAdapter(int layoutId) {
        super(layoutId);
    }

    public ThemeColorAdapter(int layoutId, int mask, DefaultConstructorMarker marker) {
        // When bit 1 of the mask is set, the default item_theme_color layout replaces layoutId.
        // The no-argument constructor passes mask 1, so it always uses that default.
        this((mask & 1) != 0 ? R.layout.item_theme_color : layoutId);
    }


    public ThemeColorAdapter() {
        this(0, 1, (DefaultConstructorMarker) null);
    }


    @Override
    protected void convert(BaseViewHolder helper, ThemeColorModel item) {
        // Matching is exact. An item with a null or differently cased English name takes the white
        // text colours.
        boolean isWhite = Intrinsics.areEqual(item.getDescription_en(), "WHITE");
        ((ImageView) helper.getView(R.id.ivColor)).setBackgroundResource(item.getThemeColor());
        helper.setText(com.rendara.bluebean.R.id.tvDescription, item.getDescription()).setTextColor(com.rendara.bluebean.R.id.tvDescription,
                isWhite ? ContextCompat.getColor(this.mContext, R.color.theme_color_green) : ContextCompat.getColor(this.mContext, R.color.white));
        helper.setText(R.id.tvEnglish, item.getDescription_en()).setTextColor(R.id.tvEnglish, isWhite ? ContextCompat.getColor(this.mContext, R.color.theme_color_green_80) : ContextCompat.getColor(this.mContext, R.color.theme_color_green_white_80)).setGone(R.id.ivSelectColor, item.getSelect());
    }

}
