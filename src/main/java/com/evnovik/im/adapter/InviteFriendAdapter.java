/*
 * Shows phone contacts as checkable rows for sending invitations. A tap on a row or on its
 * checkbox runs sendEvent. sendEvent flips the contact's select flag, mirrors it on the checkbox,
 * and moves a running count up or down. It then hands the count and the contact to an optional
 * OnUpdateCountListener. The count is kept in the adapter, apart from the flags stored in each
 * PhoneDto.
 */
package com.evnovik.im.adapter;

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
import com.evnovik.im.common.utils.StringUtils;
import com.evnovik.im.common.widget.RoundImageView;
import com.evnovik.im.core.model.PhoneDto;

import java.util.Objects;

public final class InviteFriendAdapter extends BaseRecyclerViewAdapter<PhoneDto, InviteFriendAdapter.ViewHolder> {

    public final void setOnUpdateCountListener(OnUpdateCountListener onUpdateCountListener) {
        this.onUpdateCountListener = onUpdateCountListener;
    }

    protected boolean areContentsTheSame(PhoneDto oldItem, PhoneDto newItem) {
        // Null-safe: two contacts match when both name and phone number are equal, and null on
        // both sides counts as equal.
        return Objects.equals(oldItem != null ? oldItem.getName() : null, newItem != null ? newItem.getName() : null) && Objects.equals(oldItem != null ? oldItem.getTelPhone() : null, newItem != null ? newItem.getTelPhone() : null);
    }

    protected boolean areItemsTheSame(PhoneDto oldItem, PhoneDto newItem) {
        return Objects.equals(oldItem, newItem);
    }

    public void onBindViewHolder(ViewHolder parent, int position) {
        View view = parent.itemView;
        PhoneDto model = getData().get(position);
        RoundImageView ivAvatar = (RoundImageView) view.findViewById(R.id.ivAvatar);
        // Loaded with an empty source, the same for every contact.
        ImageViewExtensionKt.loadAvatar(ivAvatar, "");
        TextView tvContactName = (TextView) view.findViewById(R.id.tvContactName);
        // The name is passed through dealEllipsisStr with 12 before display.
        tvContactName.setText(StringUtils.dealEllipsisStr(model.getName(), 12));
        TextView tvContactName1 = (TextView) view.findViewById(R.id.tvContactName);
        ViewExtensionKt.setBoldText(tvContactName1, true);
        TextView tvMobile = (TextView) view.findViewById(R.id.tvMobile);
        tvMobile.setText((CharSequence) model.getTelPhone());
        CheckBox cbToggle = (CheckBox) view.findViewById(R.id.cbToggle);
        // Set from the model on every bind so a recycled row never keeps another contact's check
        // state.
        cbToggle.setChecked(model.isSelect());
    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(ViewExtensionKt.inflate(parent, R.layout.item_invite_friend));
    }

    private final void sendEvent(ViewHolder holder, View itemView) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            PhoneDto model = getData().get(position - 1);
            model.setSelect(!model.isSelect());
            CheckBox cbToggle = (CheckBox) itemView.findViewById(R.id.cbToggle);
            cbToggle.setChecked(model.isSelect());
            // Selecting adds one and deselecting subtracts one; for example, selecting two
            // contacts and then clearing one leaves count at 1.
            if (model.isSelect()) {
                this.count = this.count + 1;
            } else {
                --this.count;
            }

            if (this.onUpdateCountListener != null) {
                this.onUpdateCountListener.onUpdateCount(this.count, model);
            }
        }

    }

    public interface OnUpdateCountListener {
        void onUpdateCount(int i, PhoneDto mS);
    }

    public final class ViewHolder extends BaseRecyclerViewAdapter<PhoneDto, ViewHolder>.BaseViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View it) {
                    ViewHolder holder = ViewHolder.this;

                    InviteFriendAdapter.this.sendEvent(holder, itemView);
                }
            });
            ((CheckBox) itemView.findViewById(R.id.cbToggle)).setOnTouchListener(new View.OnTouchListener() {
                // Returns true for every touch event, so the checkbox never toggles itself; only
                // ACTION_UP calls sendEvent, once per tap.
                public final boolean onTouch(View view, MotionEvent event) {
                    // Returning true takes every touch, so only sendEvent changes the checkbox,
                    // once per tap.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        InviteFriendAdapter.this.sendEvent(ViewHolder.this, itemView);
                    }

                    return true;
                }
            });
        }
    }

    private InviteFriendAdapter.OnUpdateCountListener onUpdateCountListener;
    /**
     * Running number of selected contacts; it starts at 0 and changes only in sendEvent.
     */
    private int count;
}
