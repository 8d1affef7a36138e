/*
 * Lists friend requests. Each row shows the requester's avatar, a bold name passed through
 * dealEllipsisStr with a limit of 12, and the remark, or an empty string when the remark is null.
 * The request status decides which of two views, the state label or the add button, gets the gone
 * flag. Taps on the add button reach BaseQuickAdapter's child-click listener.
 */
package com.evnovik.im.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.common.utils.StringUtils;
import com.evnovik.im.core.model.AddFriendBean;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class VerifyListAdapter extends BaseQuickAdapter<AddFriendBean, BaseViewHolder> {
    /**
     * Keeps the layout in use. The no-argument constructor stores item_add_friend here.
     */
    private final int layoutId;

    public final int getLayoutId() {
        return this.layoutId;
    }

    public VerifyListAdapter(int layoutId) {
        super(layoutId);
        this.layoutId = layoutId;
    }

    public VerifyListAdapter(int layoutId, int mask, DefaultConstructorMarker marker) {
        // When bit 1 of the mask is set, layoutId is ignored in favour of item_add_friend. The
        // no-argument constructor always sets that bit.
        this((mask & 1) != 0 ? R.layout.item_add_friend : layoutId);
    }

    public VerifyListAdapter() {
        this(0, 1, (DefaultConstructorMarker)null);
    }

    @Override
    protected void convert(BaseViewHolder helper, AddFriendBean item) {
        View headView = helper.getView(R.id.item_adf_civ_head);
        ImageViewExtensionKt.loadAvatar((ImageView)headView, item.getAvatar());
        TextView nickView = (TextView)helper.getView(R.id.item_adf_tv_nick);
        // The null check lets the row bind even when the layout has no nick view.
        if (nickView != null) {
            nickView.setText(StringUtils.dealEllipsisStr(item.getName(), 12));
            ViewExtensionKt.setBoldText(nickView, true);
        }

        BaseViewHolder chain = helper.setText(R.id.item_adf_tv_remark, item.getRemark() != null ? item.getRemark() : "");
        // The state label and the add button always get opposite flags. Status 0 passes false for
        // the label and true for the button, and any other status passes the reverse.
        boolean hidden = item.getStatus() != 0;
        chain = chain.setGone(R.id.item_adf_tv_state, hidden);
        int status = item.getStatus();
        if (status == 0) {
            hidden = true;
        } else {
            hidden = false;
        }

        // addOnClickListener registers the button, so its taps go to the adapter's item-child
        // click listener rather than the row click.
        chain.setGone(R.id.item_adf_bt_add, hidden).addOnClickListener(R.id.item_adf_bt_add);
    }
}
