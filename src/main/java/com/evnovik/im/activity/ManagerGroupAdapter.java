/*
 * Binds group members into item_managers_group views for a manager list. Members whose operating
 * flag is 1 or -1 become the add and remove tiles. Every other member shows its avatar and a name
 * built from its show name and user id.
 */
package com.evnovik.im.activity;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.R;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.core.database.GroupMember;
import com.evnovik.im.kxt.StringExtensionKt;

public final class ManagerGroupAdapter extends BaseQuickAdapter<GroupMember, BaseViewHolder> {

    public ManagerGroupAdapter() {
        this(R.layout.item_managers_group);
    }

    /**
     * Lets a caller supply a different item layout; that layout must contain ivAvatar and
     * tvGroupName, which convert looks up.
     */
    public ManagerGroupAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupMember item) {
        ImageView imageView = helper.getView(com.evnovik.im.base.R.id.ivAvatar);
        String name;
        // Operating 1 is the add tile and -1 is the delete tile; both name their action, which
        // also replaces a previous member's name on reused views.
        if (item.getOperating() == 1) {
            helper.setText(com.rendara.bluebean.R.id.tvGroupName, R.string.add_manager);
            ImageViewExtensionKt.loadAvatar(imageView, R.drawable.add_member_icon);
        } else if (item.getOperating() == -1) {
            ImageViewExtensionKt.loadAvatar(imageView, R.drawable.delete_member_icon);
            helper.setText(com.rendara.bluebean.R.id.tvGroupName, R.string.relete_manager);
        } else {
            ImageViewExtensionKt.loadAvatar(imageView, item.getAvatar());
            // A null show name sets null text, which clears a name left over from a recycled view.
            // Otherwise the name and the user id are passed to formatShowName.
            String showName = item.getShowName();
            if (showName != null) {
                String id = item.getUserId();
                name = StringExtensionKt.formatShowName(showName, id);
            } else {
                name = null;
            }
            helper.setText(com.rendara.bluebean.R.id.tvGroupName, (CharSequence) name);
        }


    }


}
