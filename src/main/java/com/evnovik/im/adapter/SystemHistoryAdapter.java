/*
 * Binds system notices into rows that show a title, a relative publish time and an optional cover
 * image. The cover view is hidden when the cover is null or empty; otherwise it is shown and
 * loaded through PictureHelper. A tap on the cover goes to the base adapter's child-click
 * listener, together with the holder's adapter position.
 */
package com.evnovik.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.common.utils.DataUtils;
import com.evnovik.im.common.utils.PictureHelper;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.core.model.SystemNoticeModel;

import kotlin.jvm.internal.Intrinsics;

/**
 * @ Describe 系统消息适配器
 */
public final class SystemHistoryAdapter extends BaseRecyclerViewAdapter<SystemNoticeModel, SystemHistoryAdapter.ViewHolder> {


    @Override
    protected boolean areContentsTheSame(SystemNoticeModel oldItem, SystemNoticeModel newItem) {

            // Content counts as the same when the notice ids match, with null on either side
            // compared safely.
            return Intrinsics.areEqual(oldItem != null ? oldItem.getId() : null, newItem != null ? newItem.getId() : null);    }

    @Override
    protected boolean areItemsTheSame(SystemNoticeModel oldItem, SystemNoticeModel newItem) {
        return Intrinsics.areEqual(oldItem, newItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        View view = holder.itemView;
        SystemNoticeModel model = getData().get(position);

        TextView title = (TextView) view.findViewById(R.id.tvImageContent);
        title.setText(model.getTitle());
        TextView dateTv = (TextView) view.findViewById(R.id.tvContentDate);
       String publishDate = model.getPublishDate();
        // The publish date is parsed as a long. A null date becomes 0L before getTimeAgo runs, and
        // a non-numeric string makes Long.parseLong throw NumberFormatException.
        dateTv.setText(DataUtils.getTimeAgo(publishDate != null ? Long.parseLong(publishDate) : 0L));
        CharSequence cover = model.getCover();
        ImageView coverView = null;
        boolean coverEmpty;
        // A null cover and a zero-length cover both count as empty.
        if (cover != null && cover.length() != 0) {
            coverEmpty = false;
        } else {
            coverEmpty = true;
        }

        // Visibility is set in both branches so that a recycled row does not keep the previous
        // row's cover state.
        if (coverEmpty) {
            coverView = view.findViewById(R.id.ivContent);
            coverView.setVisibility(View.GONE);
        } else {
            coverView = view.findViewById(R.id.ivContent);
            coverView.setVisibility(View.VISIBLE);
            // The cast requires ivContent in item_system_history to be a RoundImageView.
            PictureHelper.INSTANCE.loadFromPath(model.getCover(), (RoundImageView) view.findViewById(R.id.ivContent));
        }

        ((RoundImageView) view.findViewById(R.id.ivContent)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Reports a cover tap with the row's current position; without a listener the tap
                // does nothing.
                OnItemChildClickListener listener = SystemHistoryAdapter.this.mOnItemChildClickListener;
                if (listener != null) {
                    // getAdapterPosition is read at tap time, so it can return
                    // RecyclerView.NO_POSITION (-1) while the row is being removed.
                    listener.onItemChildClick(v, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(ViewExtensionKt.inflate(parent, R.layout.item_system_history));
    }


    public final class ViewHolder extends BaseRecyclerViewAdapter<SystemNoticeModel, ViewHolder>.BaseViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
