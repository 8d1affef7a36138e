/*
 * Displays map POI search results, showing each row's title and a combined address line. Callers
 * replace the whole list through setPoiItems, which triggers a full refresh. A click on a row
 * passes that row's PoiItem to the Kotlin function set through setItemClick. The click listener is
 * attached once per ViewHolder and reads the adapter's current list when a click happens.
 */
package com.evnovik.im.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.amap.api.services.core.PoiItem;
import com.evnovik.im.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

public final class PoiSearchAdapter extends RecyclerView.Adapter<PoiSearchAdapter.ViewHolder> {
    /**
     * Null until setPoiItems is called. While it is null, getItemCount reports zero rows.
     */
    private ArrayList<PoiItem> poiItems;
    private Function1<? super PoiItem, Unit> itemClick;

    @SuppressWarnings("unchecked")
    public final Function1<PoiItem, Unit> getItemClick() {
        // Unchecked cast from the stored consumer-wildcard type back to the exact type, for
        // Kotlin-style property access.
        return (Function1<PoiItem, Unit>) itemClick;
    }

    @Override
    public int getItemCount() {
        return poiItems != null ? poiItems.size() : 0;
    }

    public final void setItemClick(Function1<? super PoiItem, Unit>  itemClick) {
        this.itemClick = itemClick;
    }

    public final void setPoiItems(ArrayList<PoiItem> poiItems) {
        this.poiItems = poiItems;
        // Full refresh with no diffing, since the new list replaces the old reference wholesale.
        notifyDataSetChanged();
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    public void onBindViewHolder(ViewHolder holder, int position) {
        View itemView = holder.itemView;
        ArrayList<PoiItem> poiItems = this.poiItems;
        if (poiItems != null) {
            PoiItem item = poiItems.get(position);
            TextView tvPoiName = (TextView) itemView.findViewById(R.id.tvPoiName);
            tvPoiName.setText(item.getTitle());
            TextView tvPoiAddress = (TextView) itemView.findViewById(R.id.tvPoiAddress);
            // Province, city, district name and snippet are joined with no separators between
            // them.
            tvPoiAddress.setText(item.getProvinceName() + item.getCityName() + item.getAdName() + item.getSnippet());
        } else {
            // Binding assumes a list is present. With getItemCount returning zero for a null list,
            // binding normally runs only after setPoiItems.
            throw new NullPointerException();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_poi_search, parent, false);
        return new ViewHolder(view);
    }

    public final class ViewHolder extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // NO_POSITION is seen before layout or while the row is being removed. Such
                    // clicks are dropped, as are clicks made before a listener is set.
                    if (ViewHolder.this.getAdapterPosition() != RecyclerView.NO_POSITION && itemClick != null) {
                        // The position is read at click time, so after inserts or removals the
                        // click maps to the row's current item rather than the one it was created
                        // for.
                        itemClick.invoke(poiItems.get(ViewHolder.this.getAdapterPosition()));
                    }

                }
            });
        }
    }
}
