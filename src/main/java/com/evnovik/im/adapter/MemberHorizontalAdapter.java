/*
 * Shows friends as horizontal avatar-and-name cells. It relies on the base adapter's data list and
 * diff hooks. onCreateViewHolder inflates each cell from the stored context. The view holder looks
 * up its views once, so onBindViewHolder only writes the name and avatar into them. For this
 * adapter, item identity is object identity, while content equality compares friend ids.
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
import com.evnovik.im.core.database.FriendInfo;

public class MemberHorizontalAdapter extends BaseRecyclerViewAdapter<FriendInfo, MemberHorizontalAdapter.MemberHorizontalViewHolder> {
    /**
     * Holds whichever view was inflated last. Each onCreateViewHolder call overwrites it, so it
     * tracks no particular row.
     */
    private View                                                                             mInflate;
    /**
     * Used only to get a LayoutInflater, so any inflation goes through this context rather than
     * the parent's.
     */
    private Context                                                                          context;

    public MemberHorizontalAdapter(Context context) {
        this.context = context;
    }

    @Override
    protected boolean areItemsTheSame(FriendInfo oldItem, FriendInfo newItem) {
        // Reference comparison, so two distinct FriendInfo objects for the same friend count as
        // different items.
        return oldItem == newItem;
    }

    @Override
    protected boolean areContentsTheSame(FriendInfo oldItem, FriendInfo newItem) {
        // Contents count as equal when the friend ids match, even if the name or avatar differ.
        // getFriend_id must not be null on the old item, or equals throws.
        return oldItem.getFriend_id().equals(newItem.getFriend_id());
    }

    @Override
    public void onBindViewHolder(@NonNull MemberHorizontalViewHolder holder, int position) {
        FriendInfo data = getData().get(position);
        // Only a non-empty show name is written; otherwise the view's text is cleared.
        if (!TextUtils.isEmpty(data.getShowname())) {
            holder.name.setText(data.getShowname());
        } else {
            holder.name.setText("");
        }
        PictureHelper.INSTANCE.loadImageAvatar(data.getAvatar(), holder.avatar);
    }

    @NonNull
    @Override
    public MemberHorizontalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView can attach the cell itself. Attaching it here
        // would add it to the parent twice.
        mInflate = LayoutInflater.from(context).inflate(R.layout.item_horizontal, parent, false);
        return new MemberHorizontalViewHolder(mInflate);
    }

    class MemberHorizontalViewHolder extends BaseRecyclerViewAdapter<FriendInfo, MemberHorizontalViewHolder>.BaseViewHolder {
        private ImageView avatar;
        private TextView  name;

        /**
         * View lookups happen once per holder. Rebinding on scroll then reuses the stored avatar
         * and name references.
         */
        public MemberHorizontalViewHolder(View view) {
            super(view);
            avatar = (ImageView) Utils.findViewsById(view, com.rendara.bluebean.R.id.item_horizontal_head);
            ImageView delete = (ImageView) Utils.findViewsById(view, R.id.item_horizontal_delete);
            name = (TextView) Utils.findViewsById(view, com.rendara.bluebean.R.id.item_horizontal_name);
        }
    }
}
