package com.evnovik.im.common.widget.section;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * One section of a SectionedRecyclerViewAdapter: an optional header row, its item rows, and an
 * optional footer row, each from the layouts of its SectionParameters.
 */
public abstract class StatelessSection {
    private final SectionParameters parameters;

    public StatelessSection(SectionParameters parameters) {
        this.parameters = parameters;
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
    }

    public RecyclerView.ViewHolder getFooterViewHolder(View view) {
        return new RecyclerView.ViewHolder(view) {
        };
    }

    public void onBindFooterViewHolder(RecyclerView.ViewHolder holder) {
    }

    public boolean hasHeader() {
        return parameters.headerResourceId != null;
    }

    public boolean hasFooter() {
        return parameters.footerResourceId != null;
    }

    int getItemResourceId() {
        return parameters.itemResourceId;
    }

    Integer getHeaderResourceId() {
        return parameters.headerResourceId;
    }

    Integer getFooterResourceId() {
        return parameters.footerResourceId;
    }

    /** The rows this section takes: header, items and footer. */
    public int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader() ? 1 : 0) + (hasFooter() ? 1 : 0);
    }
}
