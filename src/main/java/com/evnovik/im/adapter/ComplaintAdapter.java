/*
 * Lists complaint reasons as rows with a check mark on the selected ones. Selection is stored on
 * each ComplaintModel's select flag, not in the adapter; clearChoose clears every flag,
 * getChooseCount counts set flags, and getChooseItem returns the first selected model. Rows bind
 * from getData by position, and the diff callbacks both rely on ComplaintModel's equals.
 */
package com.evnovik.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.core.model.ComplaintModel;

import java.util.List;
import java.util.Objects;

public final class ComplaintAdapter extends BaseRecyclerViewAdapter<ComplaintModel, ComplaintAdapter.ViewHolder> {

    /**
     * Only resets the flags; the caller has to refresh the list for the check marks to disappear.
     */
    public final void clearChoose() {
        final List<ComplaintModel> data = this.getData();

        for (ComplaintModel complaintModel : data) {
            complaintModel.setSelect(false);
        }

    }

    public final int getChooseCount() {
        List<ComplaintModel> data = this.getData();

        int count = 0;
        for (ComplaintModel complaintModel : data) {
            if (complaintModel.isSelect()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first selected model in list order, or null when none is selected.
     */
    public final ComplaintModel getChooseItem() {
        List<ComplaintModel> data = this.getData();

        for (ComplaintModel complaintModel : data) {
            if (complaintModel.isSelect()) {
                return complaintModel;
            }
        }
        return null;

    }

    @Override
    protected boolean areContentsTheSame(ComplaintModel oldItem, ComplaintModel newItem) {
        return Objects.equals(oldItem, newItem);
    }

    @Override
    protected boolean areItemsTheSame(ComplaintModel oldItem, ComplaintModel newItem){
        return Objects.equals(oldItem, newItem);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        View view = holder.itemView;

        ComplaintModel item = this.getData().get(position);

        ImageView ivRight = (ImageView) view.findViewById(R.id.ivRight);
        // GONE rather than INVISIBLE, so unselected rows reserve no space for the check mark.
        ivRight.setVisibility(item.isSelect() ? View.VISIBLE : View.GONE);

        TextView tvReportContent = (TextView) view.findViewById(R.id.tvReportContent);
        tvReportContent.setText(item.getContent());

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        return new ViewHolder(ViewExtensionKt.inflate(parent, R.layout.item_complaint));
    }

    public final class ViewHolder extends BaseRecyclerViewAdapter<ComplaintModel, ViewHolder>.BaseViewHolder {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

}
