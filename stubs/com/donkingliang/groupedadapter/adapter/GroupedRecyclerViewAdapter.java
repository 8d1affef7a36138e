/*
 * Stand-in for GroupedRecyclerViewAdapter (com.donkingliang.groupedadapter.adapter.GroupedRecyclerViewAdapter),
 * which no registry serves: a RecyclerView adapter over groups, each laid out as an optional header row, its child
 * rows and an optional footer row; subclasses say how many groups and children there are, which layouts they use
 * and how to bind them, and tell group-level changes through the notify methods.
 */
package com.donkingliang.groupedadapter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.donkingliang.groupedadapter.holder.BaseViewHolder;

public abstract class GroupedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_CHILD = 3;

    protected Context mContext;

    public GroupedRecyclerViewAdapter(Context context) {
        this.mContext = context;
    }

    public abstract int getGroupCount();

    public abstract int getChildrenCount(int groupPosition);

    public abstract boolean hasHeader(int groupPosition);

    public abstract boolean hasFooter(int groupPosition);

    public abstract int getHeaderLayout(int viewType);

    public abstract int getFooterLayout(int viewType);

    public abstract int getChildLayout(int viewType);

    public abstract void onBindHeaderViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindFooterViewHolder(BaseViewHolder holder, int groupPosition);

    public abstract void onBindChildViewHolder(BaseViewHolder holder, int groupPosition, int childPosition);

    private int groupSize(int group) {
        return (hasHeader(group) ? 1 : 0) + getChildrenCount(group) + (hasFooter(group) ? 1 : 0);
    }

    private int groupStart(int group) {
        int start = 0;
        for (int g = 0; g < group; g++) {
            start += groupSize(g);
        }
        return start;
    }

    /** {group, type, child} for an adapter position; child is -1 for headers and footers. */
    private int[] locate(int position) {
        int start = 0;
        for (int g = 0, count = getGroupCount(); g < count; g++) {
            int size = groupSize(g);
            if (position < start + size) {
                int offset = position - start;
                if (hasHeader(g) && offset == 0) {
                    return new int[]{g, TYPE_HEADER, -1};
                }
                int child = offset - (hasHeader(g) ? 1 : 0);
                if (child < getChildrenCount(g)) {
                    return new int[]{g, TYPE_CHILD, child};
                }
                return new int[]{g, TYPE_FOOTER, -1};
            }
            start += size;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + getItemCount());
    }

    @Override
    public int getItemCount() {
        return groupStart(getGroupCount());
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1];
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_HEADER ? getHeaderLayout(viewType)
                : viewType == TYPE_FOOTER ? getFooterLayout(viewType) : getChildLayout(viewType);
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = locate(position);
        if (place[1] == TYPE_HEADER) {
            onBindHeaderViewHolder((BaseViewHolder) holder, place[0]);
        } else if (place[1] == TYPE_FOOTER) {
            onBindFooterViewHolder((BaseViewHolder) holder, place[0]);
        } else {
            onBindChildViewHolder((BaseViewHolder) holder, place[0], place[2]);
        }
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    public void notifyGroupChanged(int groupPosition) {
        notifyItemRangeChanged(groupStart(groupPosition), groupSize(groupPosition));
    }

    public void notifyGroupRangeChanged(int groupPosition, int count) {
        int size = 0;
        for (int g = groupPosition; g < groupPosition + count && g < getGroupCount(); g++) {
            size += groupSize(g);
        }
        notifyItemRangeChanged(groupStart(groupPosition), size);
    }

    public void notifyGroupInserted(int groupPosition) {
        notifyItemRangeInserted(groupStart(groupPosition), groupSize(groupPosition));
    }

    public void notifyHeaderChanged(int groupPosition) {
        if (hasHeader(groupPosition)) {
            notifyItemChanged(groupStart(groupPosition));
        }
    }

    public void notifyChildChanged(int groupPosition, int childPosition) {
        notifyItemChanged(groupStart(groupPosition) + (hasHeader(groupPosition) ? 1 : 0) + childPosition);
    }

    public void notifyChildRangeChanged(int groupPosition, int childPosition, int count) {
        if (count > 0) {
            notifyItemRangeChanged(groupStart(groupPosition) + (hasHeader(groupPosition) ? 1 : 0) + childPosition, count);
        }
    }

    /** Called after the child is in the data: the rows before it are unchanged. */
    public void notifyChildInserted(int groupPosition, int childPosition) {
        notifyItemInserted(groupStart(groupPosition) + (hasHeader(groupPosition) ? 1 : 0) + childPosition);
    }

    /** Called after the children are in the data: the rows before them are unchanged. */
    public void notifyChildRangeInserted(int groupPosition, int childPosition, int count) {
        if (count > 0) {
            notifyItemRangeInserted(groupStart(groupPosition) + (hasHeader(groupPosition) ? 1 : 0) + childPosition, count);
        }
    }

    /** Called after the child is gone from the data: the rows before it are unchanged. */
    public void notifyChildRemoved(int groupPosition, int childPosition) {
        notifyItemRemoved(groupStart(groupPosition) + (hasHeader(groupPosition) ? 1 : 0) + childPosition);
    }

    public void notifyChildrenInserted(int groupPosition) {
        int count = getChildrenCount(groupPosition);
        if (count > 0) {
            notifyItemRangeInserted(groupStart(groupPosition) + (hasHeader(groupPosition) ? 1 : 0), count);
        }
    }

    /** Called after the group or its children are gone from the data, whose old size is no longer known. */
    public void notifyGroupRemoved(int groupPosition) {
        notifyDataSetChanged();
    }

    public void notifyChildrenRemoved(int groupPosition) {
        notifyDataSetChanged();
    }
}
