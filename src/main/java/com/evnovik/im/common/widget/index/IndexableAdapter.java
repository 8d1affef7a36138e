package com.evnovik.im.common.widget.index;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evnovik.im.core.listener.IndexableEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * The entities of an IndexableLayout: the layout files them under the letter of their index field
 * (its pinyin for Chinese), with a title row per letter. Subclasses make and bind the title and
 * content rows.
 */
public abstract class IndexableAdapter<T extends IndexableEntity> {
    private List<T> datas = new ArrayList<>();
    private OnItemContentClickListener<T> onItemContentClickListener;
    private OnItemContentLongClickListener<T> onItemContentLongClickListener;
    private Runnable observer;

    public abstract RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent);

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    /** Replaces the entities; the layout files and shows them again. */
    public void setDatas(List<T> datas) {
        this.datas = datas == null ? new ArrayList<>() : new ArrayList<>(datas);
        notifyDataSetChanged();
    }

    public List<T> getDatas() {
        return datas;
    }

    public List<T> getmDatas() {
        return datas;
    }

    /** The entities as given to setDatas. */
    public List<T> getItems() {
        return datas;
    }

    public void notifyDataSetChanged() {
        if (observer != null) observer.run();
    }

    void setObserver(Runnable observer) {
        this.observer = observer;
    }

    public void setOnItemContentClickListener(OnItemContentClickListener<T> listener) {
        this.onItemContentClickListener = listener;
    }

    public OnItemContentClickListener<T> getOnItemContentClickListener() {
        return onItemContentClickListener;
    }

    public void setOnItemContentLongClickListener(OnItemContentLongClickListener<T> listener) {
        this.onItemContentLongClickListener = listener;
    }

    public OnItemContentLongClickListener<T> getOnItemContentLongClickListener() {
        return onItemContentLongClickListener;
    }

    /**
     * A tap on an entity row: its position in the list given to setDatas and in the shown list.
     */
    public interface OnItemContentClickListener<T> {
        void onItemClick(View v, int originalPosition, int currentPosition, T entity);
    }

    /** A long press on an entity row; true when it was handled. */
    public interface OnItemContentLongClickListener<T> {
        boolean onItemLongClick(View v, int originalPosition, int currentPosition, T entity);
    }
}
