/*
 * Shows group members in a horizontal row, each with an avatar and a name. The context passed to
 * the constructor is used to inflate each item_horizontal row, the view holder finds its views
 * once when created, and binding sets the name and loads the avatar through PictureHelper. Rows
 * read their member from getData by position.
 */
package com.evnovik.im.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.utils.PictureHelper;
import com.evnovik.im.common.utils.Utils;
import com.evnovik.im.core.database.GroupMember;

public class DeleteHorizontalAdapter extends BaseRecyclerViewAdapter<GroupMember, DeleteHorizontalAdapter.ItemViewHolder> {
    private View mInflate;
    private Context context;

    public DeleteHorizontalAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected boolean areItemsTheSame(GroupMember oldItem, GroupMember newItem) {
        return oldItem == newItem;
    }

    /**
     * Compares by user id, calling equals on the old item's id, so that id must not be null.
     */
    @Override
    protected boolean areContentsTheSame(GroupMember oldItem, GroupMember newItem) {
        return oldItem.getUserId().equals(newItem.getUserId());
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        GroupMember item = getData().get(position);
        // An empty or null name is set to "" explicitly so a recycled row does not keep the
        // previous member's name.
        if (!TextUtils.isEmpty(item.getName())) {
            holder.nameView.setText(item.getName());
        } else {
            holder.nameView.setText("");
        }

        PictureHelper.INSTANCE.loadImageAvatar(item.getAvatar(), holder.avatarView);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        mInflate = LayoutInflater.from(context).inflate(R.layout.item_horizontal, parent, false);

        return new ItemViewHolder(mInflate);
    }

    class ItemViewHolder extends BaseRecyclerViewAdapter<GroupMember, ItemViewHolder>.BaseViewHolder {
        private ImageView avatarView;
        private TextView nameView;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            // Views are looked up once per holder and reused for every bind.
            avatarView = (ImageView) Utils.findViewsById(itemView, com.rendara.bluebean.R.id.item_horizontal_head);
            ImageView deleteView = (ImageView) Utils.findViewsById(itemView, R.id.item_horizontal_delete);
            nameView = (TextView) Utils.findViewsById(itemView, com.rendara.bluebean.R.id.item_horizontal_name);
        }
    }
}
