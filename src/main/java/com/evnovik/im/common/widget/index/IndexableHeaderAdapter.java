package com.evnovik.im.common.widget.index;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows shown above the lettered entities of an IndexableLayout (e.g. new friends, groups), filed
 * under the index letter given; a non-null indexTitle adds a title row above them.
 */
public abstract class IndexableHeaderAdapter<T> {
    private final String index;
    private final String indexTitle;
    private final List<EntityWrapper<T>> datas = new ArrayList<>();
    private Runnable observer;

    public IndexableHeaderAdapter(String index, String indexTitle, List<T> datas) {
        this.index = index;
        this.indexTitle = indexTitle;
        if (datas != null) {
            for (T data : datas) {
                EntityWrapper<T> wrapper = new EntityWrapper<>(index, EntityWrapper.TYPE_CONTENT);
                wrapper.setIndexTitle(indexTitle);
                wrapper.setData(data);
                this.datas.add(wrapper);
            }
        }
    }

    /** The view type of this adapter's rows, told apart from other headers and the entities. */
    public abstract int getItemViewType();

    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T data);

    public List<EntityWrapper<T>> getDatas() {
        return datas;
    }

    public String getHeaderIndex() {
        return index;
    }

    public String getHeaderIndexTitle() {
        return indexTitle;
    }

    public void notifyDataSetChanged() {
        if (observer != null) observer.run();
    }

    void setObserver(Runnable observer) {
        this.observer = observer;
    }
}
