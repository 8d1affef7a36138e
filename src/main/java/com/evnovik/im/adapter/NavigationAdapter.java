/*
 * Lists navigation menu entries as single text rows. The base adapter's diff hooks identify an
 * entry, and judge whether it changed, solely by its menu item. Binding copies that menu item into
 * the row's text view.
 */
package com.evnovik.im.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evnovik.im.R;
import com.evnovik.im.base.BaseRecyclerViewAdapter;
import com.evnovik.im.common.ext.ViewExtensionKt;
import com.evnovik.im.core.model.NavigationModel;

import java.util.Objects;

public final class NavigationAdapter extends BaseRecyclerViewAdapter<NavigationModel, NavigationAdapter.ViewHolder> {

    @Override
    protected boolean areItemsTheSame(NavigationModel oldItem, NavigationModel newItem) {
        // Null-safe: a null model maps to a null key, so two null models, or two models with null
        // menu items, count as the same item.
        return Objects.equals(oldItem != null  ? oldItem.getMenuItem(): null , newItem != null ? newItem.getMenuItem(): null);
    }

    @Override
    protected boolean areContentsTheSame(NavigationModel oldItem, NavigationModel newItem) {
        // Uses the same key as areItemsTheSame. Once two entries match as items they also match in
        // content, so the diff never asks for a rebind of a matched row.
        return Objects.equals(oldItem != null  ? oldItem.getMenuItem(): null , newItem != null ? newItem.getMenuItem(): null);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NavigationModel data = getData().get(position);
        View itemView = holder.itemView;
        // The view is looked up on every bind because the ViewHolder keeps no field references.
        TextView textView = (TextView) itemView.findViewById(R.id.tvMenuItem);
        textView.setText(data.getMenuItem());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(ViewExtensionKt.inflate(parent, R.layout.item_recyclerview_navigation));
    }

    public final class ViewHolder extends BaseViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
