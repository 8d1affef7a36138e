/*
 * Wraps another adapter and places header positions in front of its rows. getItemCount adds the
 * header count, and any position at or past that count is shifted back by it before reaching the
 * inner adapter. Header views get view types from BASE_HEADER_TYPE upward, numbered in the order
 * getItemViewType first meets them, and onCreateViewHolder maps such a type back to its view.
 */
package com.evnovik.im.views;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows views above the rows of an adapter: the fraud-prevention banner first, then the added
 * header views, then the adapter's rows. Positions of the inner adapter are shifted by
 * getHeadersCount().
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class HeaderAndFooterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // The inner adapter's view types must stay outside 100000 up to 100000 plus the number of
    // header types, or onCreateViewHolder would take them for headers.
    private static final int BASE_HEADER_TYPE = 100000;

    private final RecyclerView.Adapter inner;
    private final List<View> headers = new ArrayList<>();
    // Index i is view type BASE_HEADER_TYPE + i; entries are only appended, so a type keeps naming
    // the same view even after addFraudHeaderView moves the banner to the front.
    private final List<View> headerTypes = new ArrayList<>();
    private View fraudHeader;

    public HeaderAndFooterWrapper(RecyclerView.Adapter adapter) {
        this.inner = adapter;
    }

    // Rebuilt on every call: position 0 is the banner when one is set, followed by the added
    // headers in the order they were added.
    private List<View> allHeaders() {
        List<View> all = new ArrayList<>();
        if (fraudHeader != null) all.add(fraudHeader);
        all.addAll(headers);
        return all;
    }

    public void addHeaderView(View view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    /** Puts the banner above every other header (only one). */
    public void addFraudHeaderView(View view) {
        // Replaces any earlier banner rather than adding a second one.
        fraudHeader = view;
        notifyDataSetChanged();
    }

    public int getHeadersCount() {
        return allHeaders().size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < getHeadersCount()) {
            View header = allHeaders().get(position);
            // indexOf compares with equals, which View does not override, so each header view
            // object gets exactly one type.
            int type = headerTypes.indexOf(header);
            if (type < 0) {
                headerTypes.add(header);
                type = headerTypes.size() - 1;
            }
            return BASE_HEADER_TYPE + type;
        }
        return inner.getItemViewType(position - getHeadersCount());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int index = viewType - BASE_HEADER_TYPE;
        if (index >= 0 && index < headerTypes.size()) {
            View header = headerTypes.get(index);
            // A view can have only one parent, so a header still attached from an earlier holder
            // is detached first; otherwise adding it to the new holder's parent throws
            // IllegalStateException.
            if (header.getParent() instanceof ViewGroup) ((ViewGroup) header.getParent()).removeView(header);
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Header views are shown as they are, with nothing bound to them.
        if (position < getHeadersCount()) return;
        inner.onBindViewHolder(holder, position - getHeadersCount());
    }

    @Override
    public int getItemCount() {
        return getHeadersCount() + inner.getItemCount();
    }
}
