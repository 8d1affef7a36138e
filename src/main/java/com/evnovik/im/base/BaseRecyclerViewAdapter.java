package com.evnovik.im.base;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.common.listener.OnItemLongClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a list of T. setData shows the given list and updates only the rows that
 * changed, as areItemsTheSame and areContentsTheSame tell. A row's tap (and long press) goes to the
 * listener set for it; rows are BaseViewHolders.
 */
public abstract class BaseRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<VH> {
    private List<T> data = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    protected OnItemChildClickListener mOnItemChildClickListener;

    protected abstract boolean areItemsTheSame(T oldItem, T newItem);

    protected abstract boolean areContentsTheSame(T oldItem, T newItem);

    public List<T> getData() {
        return data;
    }

    /** Shows the caller's list itself, so that the caller may later change it and notify. */
    public void setData(List<T> newData) {
        if (newData != null && newData == data) { notifyDataSetChanged(); return; }
        final List<T> old = data;
        final List<T> fresh = newData == null ? new ArrayList<>() : newData;
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return old.size();
            }

            @Override
            public int getNewListSize() {
                return fresh.size();
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                return BaseRecyclerViewAdapter.this.areItemsTheSame(old.get(oldPosition), fresh.get(newPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                return BaseRecyclerViewAdapter.this.areContentsTheSame(old.get(oldPosition), fresh.get(newPosition));
            }
        });
        data = fresh;
        diff.dispatchUpdatesTo(this);
    }

    /** Appends the items. */
    public void addData(List<T> items) {
        if (items == null || items.isEmpty()) return;
        int start = data.size();
        data.addAll(items);
        notifyItemRangeInserted(start, items.size());
    }

    /** Appends one item. */
    public void addMoreData(T item) {
        data.add(item);
        notifyItemInserted(data.size() - 1);
    }

    /** Puts one item first. */
    public void addNewData(T item) {
        data.add(0, item);
        notifyItemInserted(0);
    }

    /** Removes the first row equal to the item, if any. */
    public void removeItem(T item) {
        int index = data.indexOf(item);
        if (index < 0) return;
        data.remove(index);
        notifyItemRemoved(index);
    }

    /** Removes the row at the position. */
    public void removeData(int position) {
        if (position < 0 || position >= data.size()) return;
        data.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        this.mOnItemChildClickListener = listener;
    }

    /** A row; taps and long presses on it go to the adapter's listeners. */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(v -> {
                int position = getAdapterPosition();
                if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                    onItemClickListener.onClicked(v, position);
                }
            });
            itemView.setOnLongClickListener(v -> {
                int position = getAdapterPosition();
                if (onItemLongClickListener == null || position == RecyclerView.NO_POSITION) return false;
                onItemLongClickListener.onItemLongClick(v, position);
                return true;
            });
        }
    }

    public interface OnItemClickListener {
        void onClicked(View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(View view, int position);
    }
}
