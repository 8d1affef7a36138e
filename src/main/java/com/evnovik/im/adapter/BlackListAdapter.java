/*
 * Lists blocked contacts, with each row showing a FriendInfo's avatar and display name. The base
 * adapter's diffing relies on the two comparison methods: rows are matched by room id and rebound
 * only when the content check fails. Each view holder is inflated from the blacklist row layout
 * and filled in onBindViewHolder.
 */
package com.evnovik.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.core.database.FriendInfo;

import java.util.Objects;

public final class BlackListAdapter extends BaseRecyclerViewAdapter<FriendInfo, BlackListAdapter.ViewHolder> {

    @Override
    protected boolean areContentsTheSame(FriendInfo oldItem, FriendInfo newItem) {
        // Contents count as equal only when room id, avatar and name all match, so a changed
        // avatar or name causes the row to be rebound.
        return Objects.equals(oldItem.getRoomId(), newItem.getRoomId())
                && Objects.equals(oldItem.getAvatar(), newItem.getAvatar())
                && Objects.equals(oldItem.getShowname(), newItem.getShowname());
    }

    @Override
    protected boolean areItemsTheSame(FriendInfo oldItem, FriendInfo newItem) {
        // Room id is the row identity, so two entries with the same room id count as one row even
        // if the avatar or name changed; the content check then decides whether to rebind.
        return Objects.equals(oldItem.getRoomId(), newItem.getRoomId());
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View itemView = holder.itemView;
        // Reads the item from the adapter's current data at this position, so the position must be
        // within that list.
        FriendInfo info = getData().get(position);
        RoundImageView itemAddressCivHead = (RoundImageView) itemView.findViewById(R.id.item_address_civ_head);
        ImageViewExtensionKt.loadAvatar(itemAddressCivHead, info.getAvatar());
        TextView itemAddressTvName = (TextView) itemView.findViewById(R.id.item_address_tv_name);
        itemAddressTvName.setText(info.getShowname());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(ViewExtensionKt.inflate(parent, R.layout.item_blacklist));
    }

    /**
     * Adds nothing to the base holder; all views are looked up from itemView in onBindViewHolder.
     */
    public final class ViewHolder extends BaseRecyclerViewAdapter<FriendInfo, ViewHolder>.BaseViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
