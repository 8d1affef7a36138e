/*
 * Binds friends into horizontal items that show an avatar and a display name, for choosing
 * friends. A friend whose room id is "100008" gets the localized mine_computer label and the small
 * file-assistant avatar from Theme instead of its own. The context given to the constructor is
 * used only to read that label.
 */
package com.evnovik.im.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.common.utils.Theme;
import com.evnovik.im.core.database.FriendInfo;

import kotlin.jvm.internal.Intrinsics;

/**
 * @ Describe 选择好友适配器
 */
public final class SelectFriendAdapter extends BaseRecyclerViewAdapter<FriendInfo, SelectFriendAdapter.ViewHolder> {


    /**
     * Used only for getString on the "100008" row. It must be non-null before such a row binds.
     */
    private Context mContext;

    public SelectFriendAdapter(Context context) {
        super();
        mContext = context;
    }


    @Override
    protected boolean areContentsTheSame(FriendInfo oldItem, FriendInfo newItem) {
        // Content counts as the same when the friend ids match, with null compared safely.
        return Intrinsics.areEqual(oldItem != null ? oldItem.getFriend_id() : null, newItem != null ? newItem.getFriend_id() : null);
    }

    @Override
    protected boolean areItemsTheSame(FriendInfo oldItem, FriendInfo newItem) {
        return Intrinsics.areEqual(oldItem, newItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each bind first sets the friend's own avatar and name. This keeps a recycled view from
        // keeping the assistant label of an earlier row.
        FriendInfo info = getData().get(position);
        View view = holder.itemView;
        com.evnovik.im.common.widget.RoundImageView head = (com.evnovik.im.common.widget.RoundImageView) view.findViewById(R.id.item_horizontal_head);
        ImageViewExtensionKt.loadAvatar(head, info.getAvatar());
        TextView nick = (TextView) view.findViewById(R.id.item_horizontal_name);
        nick.setText(info.getShowname());
        // This override must come after the default binding just above, because it writes to the
        // same two views.
        if (Intrinsics.areEqual(info.getRoomId(), "100008")) {
            TextView textView = (TextView) view.findViewById(R.id.item_horizontal_name);
            textView.setText(mContext.getString(R.string.mine_computer));
            com.evnovik.im.common.widget.RoundImageView assistantHead = (com.evnovik.im.common.widget.RoundImageView) view.findViewById(R.id.item_horizontal_head);
            ImageViewExtensionKt.loadAvatar(assistantHead, Theme.Companion.getFileAssistantSmall());

        }

    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(ViewExtensionKt.inflate(parent, R.layout.item_recycle_horizontal));

    }

    public final class ViewHolder extends BaseRecyclerViewAdapter<FriendInfo, ViewHolder>.BaseViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
