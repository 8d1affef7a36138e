package com.evnovik.im.common.utils;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws a header view above the rows that start a header (hasHeader): each row's header is made
 * by the adapter, measured to the list's width and drawn at getHeaderTop. With renderInline the
 * row is pushed down to make room; with sticky the current header stays at the top.
 */
public class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final Map<Long, RecyclerView.ViewHolder> headerCache = new HashMap<>();
    private final StickyHeaderAdapter adapter;
    private final boolean renderInline;
    private final boolean sticky;

    public StickyHeaderDecoration(StickyHeaderAdapter adapter, boolean renderInline, boolean sticky) {
        this.adapter = adapter;
        this.renderInline = renderInline;
        this.sticky = sticky;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int top = 0;
        if (position != RecyclerView.NO_POSITION && hasHeader(parent, adapter, position)) {
            View header = getHeader(parent, adapter, position).itemView;
            top = renderInline ? 0 : header.getHeight();
        }
        outRect.set(0, top, 0, 0);
    }

    /** Whether the row at position shows a header: the first row, or a new header id. */
    protected boolean hasHeader(RecyclerView parent, StickyHeaderAdapter adapter, int position) {
        if (position == 0) return true;
        return adapter.getHeaderId(position) != adapter.getHeaderId(position - 1);
    }

    /** The header of the row at position, made once per header id. */
    @SuppressWarnings("unchecked")
    protected RecyclerView.ViewHolder getHeader(RecyclerView parent, StickyHeaderAdapter adapter, int position) {
        long key = adapter.getHeaderId(position);
        RecyclerView.ViewHolder holder = headerCache.get(key);
        if (holder == null) {
            holder = adapter.onCreateHeaderViewHolder(parent);
            View header = holder.itemView;
            adapter.onBindHeaderViewHolder(holder, position);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            ViewGroup.LayoutParams params = header.getLayoutParams();
            int childWidth = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(),
                    params == null ? ViewGroup.LayoutParams.MATCH_PARENT : params.width);
            int childHeight = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(),
                    params == null ? ViewGroup.LayoutParams.WRAP_CONTENT : params.height);
            header.measure(childWidth, childHeight);
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            headerCache.put(key, holder);
        }
        return holder;
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        for (int layoutPos = 0; layoutPos < parent.getChildCount(); layoutPos++) {
            View child = parent.getChildAt(layoutPos);
            int adapterPos = parent.getChildAdapterPosition(child);
            if (adapterPos == RecyclerView.NO_POSITION || (!(sticky && layoutPos == 0) && !hasHeader(parent, adapter, adapterPos))) continue;
            View header = getHeader(parent, adapter, adapterPos).itemView;
            canvas.save();
            canvas.translate(child.getLeft(), getHeaderTop(parent, child, header, adapterPos, layoutPos));
            header.draw(canvas);
            canvas.restore();
        }
    }

    /** Where the header is drawn: above its row, or stuck to the top while its row scrolls out. */
    protected int getHeaderTop(RecyclerView parent, View child, View header, int adapterPos, int layoutPos) {
        int top = (int) child.getY() - (renderInline ? 0 : header.getHeight());
        if (sticky && layoutPos == 0) top = Math.max(0, top);
        return top;
    }

    public interface StickyHeaderAdapter<T extends RecyclerView.ViewHolder> {
        long getHeaderId(int position);

        T onCreateHeaderViewHolder(ViewGroup parent);

        void onBindHeaderViewHolder(T viewHolder, int position);

        int getItemCount();
    }
}
