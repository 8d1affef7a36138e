/*
 * Shows friends as checkable rows for choosing forward targets. Each bind sets name, avatar and
 * checkbox from the row's FriendInfo. A tap on the row or on its checkbox runs the holder's
 * sendEvent. sendEvent flips the model's select flag, updates the checkbox and passes the adapter
 * position to an optional OnUpdateCountListener. Selection lives in the FriendInfo objects
 * themselves, so it survives rebinding and can be read back from the data list.
 */
package com.evnovik.im.adapter;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.ext.ImageViewExtensionKt;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.common.utils.PictureHelper;
import com.evnovik.im.common.utils.Theme;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.core.database.FriendInfo;

import java.util.Objects;

public final class ForwardFriendAdapter extends BaseRecyclerViewAdapter<FriendInfo, ForwardFriendAdapter.ViewHolder> {

    private Context mContext;

    /**
     * Only read and written through its getter and setter; nothing else here changes it.
     */
    private int selectSize;

    private final SelectFriendAdapter selectFriendAdapter;


    public final int getSelectSize() {
        return this.selectSize;
    }

    public final void setOnUpdateCountListener(OnUpdateCountListener onUpdateCountListener) {
        this.onUpdateCountListener = onUpdateCountListener;
    }

    private ForwardFriendAdapter.OnUpdateCountListener onUpdateCountListener;


    public final void setSelectSize(int selectSize) {
        this.selectSize = selectSize;
    }

    /**
     * sendEvent consults this: when it reports true, only rows already selected may toggle, so no
     * new row can be picked.
     */
    private boolean select() {
        return false;
    }

    protected boolean areContentsTheSame(FriendInfo oldItem, FriendInfo newItem) {
        return Objects.equals(oldItem.getFriend_id(), newItem.getFriend_id());
    }

    protected boolean areItemsTheSame(FriendInfo oldItem, FriendInfo newItem) {
        return Objects.equals(oldItem, newItem);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        FriendInfo model = getData().get(position);
        View view = holder.itemView;
        TextView tvContactName = (TextView) view.findViewById(R.id.tvContactName);
        // Applied on every bind because the row view is reused.
        ViewExtensionKt.setBoldText(tvContactName, true);
        String showname = model.getShowname();
        // A missing show name is displayed as empty text.
        if (showname == null) {
            showname = "";
        }
        tvContactName.setText(showname);

        PictureHelper.INSTANCE.loadImageAvatar(model.getAvatar(), (RoundImageView) view.findViewById(R.id.ivAvatar));
        CheckBox cbToggle = (CheckBox) view.findViewById(R.id.cbToggle);
        // Set from the stored flag on every bind, since a recycled view still shows the previous
        // row's check state.
        cbToggle.setChecked(model.isSelect());
        // Rows whose isEnable flag is true get both the checkbox and the whole row disabled; a
        // false flag leaves them enabled.
        cbToggle.setEnabled(!model.isEnable());
        view.setEnabled(!model.isEnable());

        // For the row whose room id equals this fixed value, the name and avatar just set are
        // replaced by the mine_computer string and the theme's small file-assistant image; the
        // checkbox state above still applies.
        if (Objects.equals(model.getRoomId(), "100008")) {
            tvContactName.setText(mContext.getString(R.string.mine_computer));
            RoundImageView ivAvatar = (RoundImageView) view.findViewById(R.id.ivAvatar);
            ImageViewExtensionKt.loadAvatar(ivAvatar, Theme.Companion.getFileAssistantSmall());
        }

    }

    public ForwardFriendAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ForwardFriendAdapter.ViewHolder(ViewExtensionKt.inflate(viewGroup, R.layout.item_invitefriend));
    }

    public final class ViewHolder extends BaseRecyclerViewAdapter<FriendInfo, ViewHolder>.BaseViewHolder {
        private final void sendEvent(View itemView) {
            // Read at tap time so the row's current data is used even after items move.
            int position = this.getAdapterPosition();
            // NO_POSITION: the holder has no current item, so the tap is ignored.
            if (position != RecyclerView.NO_POSITION) {
                FriendInfo model = getData().get(position);
                if (ForwardFriendAdapter.this.select()) {
                    if (!model.isSelect()) {
                        return;
                    }
                }

                // The flip is written to the model first and then mirrored on the checkbox, so
                // both still agree after a later rebind.
                model.setSelect(!model.isSelect());
                View view = itemView;
                CheckBox cbToggle = (CheckBox) view.findViewById(R.id.cbToggle);
                cbToggle.setChecked(model.isSelect());
                if (ForwardFriendAdapter.this.onUpdateCountListener != null) {
                    // Passes the row's adapter position, not a running count of selected rows.
                    ForwardFriendAdapter.this.onUpdateCountListener.onUpdateCount(this.getAdapterPosition());
                }
            }

        }

        public ViewHolder(View itemView) {
            super(itemView);
            // Registered once per holder; itemView stays the same view for the holder's whole
            // life.
            itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    ViewHolder.this.sendEvent(itemView);
                }
            });
            ((CheckBox) itemView.findViewById(R.id.cbToggle)).setOnTouchListener(new View.OnTouchListener() {
                public final boolean onTouch(View view, MotionEvent event) {
                    // Returning true takes every touch, so the checkbox never toggles itself and
                    // each tap changes state once, through sendEvent.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ViewHolder.this.sendEvent(itemView);
                    }
                    return true;
                }
            });
        }
    }

    public ForwardFriendAdapter(Context mContext, SelectFriendAdapter selectFriendAdapter) {
        super();
        this.mContext = mContext;
        this.selectFriendAdapter = selectFriendAdapter;
    }

    public interface OnUpdateCountListener {
        void onUpdateCount(int position);
    }
}
