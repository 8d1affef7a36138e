/*
 * Binds group members into a horizontal row for choosing managers: each row loads the member's
 * avatar into its head image and writes a formatted show name beneath it.
 */
package com.evnovik.im.adapter;

import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.core.database.GroupMember;
import com.evnovik.im.kxt.StringExtensionKt;

public final class ManagersSelectAdapter extends BaseQuickAdapter<GroupMember, BaseViewHolder> {
    public ManagersSelectAdapter() {
        this(R.layout.item_recycle_horizontal);
    }

    public ManagersSelectAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupMember item) {
        View view = helper.getView(com.rendara.bluebean.R.id.item_horizontal_head);
        ImageViewExtensionKt.loadAvatar((ImageView) view, item.getAvatar());
        String showName = item.getShowName();
        // A null show name is passed through as null text; otherwise formatShowName receives both
        // the name and the member's user id to build the label.
        helper.setText(com.rendara.bluebean.R.id.item_horizontal_name, showName != null ? StringExtensionKt.formatShowName(showName, item.getUserId()) : null);
    }
}
