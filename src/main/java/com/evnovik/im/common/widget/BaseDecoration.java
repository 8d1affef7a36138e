package com.evnovik.im.common.widget;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.common.listener.GroupListener;

/**
 * An item decoration over groups of items: items with the same group name (GroupListener) form a
 * group, and each group starts with a header.
 */
public abstract class BaseDecoration extends RecyclerView.ItemDecoration {
    protected final GroupListener groupListener;

    protected BaseDecoration(GroupListener groupListener) {
        this.groupListener = groupListener;
    }

    protected String getGroupName(int position) {
        if (position < 0) return null;
        return groupListener.getGroupName(position);
    }

    /** True when the item at position opens a group: the first item, or another name than before. */
    protected boolean isFirstInGroup(int position) {
        if (position == 0) return true;
        String name = getGroupName(position);
        String previous = getGroupName(position - 1);
        return name != null && !name.equals(previous);
    }

    /**
     * Makes every group start on a new row of the grid: the last item of a group takes the rest of
     * its row.
     */
    public void resetSpan(RecyclerView recyclerView, final GridLayoutManager manager) {
        final int spanCount = manager.getSpanCount();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                int count = adapter == null ? 0 : adapter.getItemCount();
                if (position + 1 >= count || !isFirstInGroup(position + 1)) return 1;
                int start = position;
                while (start > 0 && !isFirstInGroup(start)) start--;
                int indexInGroup = position - start;
                return spanCount - indexInGroup % spanCount;
            }
        });
    }
}
