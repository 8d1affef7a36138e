/*
 * Shows a vertical list of album rows, each with a time label and a nested four-column grid of
 * that row's trends. convert caches one MyTrendsAblumSubAdapter per row position in adapterMap. It
 * reuses that sub-adapter on later binds, refilling it with the row's current list. A tap on a
 * photo inside a grid goes to the single OnSubRvItemClickListener with both the row position and
 * the photo's position. The no-argument constructor falls back to the item_my_trends_ablum layout.
 */
package com.evnovik.im.adapter.trends;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.evnovik.im.core.model.trend.TrendsAblumModel;
import com.rendara.bluebean.R;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MyTrendsAblumAdapter extends BaseQuickAdapter<TrendsAblumModel, BaseViewHolder> {
    /**
     * Keys are row positions as strings and values are the sub-adapters built for them; this class
     * only adds entries and never removes them.
     */
    private final Map<String, MyTrendsAblumSubAdapter> adapterMap;
    /**
     * This is read when a photo is tapped, not when a row is bound, so it must be set by then; a
     * null value at that point makes the call throw a NullPointerException.
     */
    private MyTrendsAblumAdapter.OnSubRvItemClickListener mSubRvItemClickLister;

    public final Map<String, MyTrendsAblumSubAdapter> getAdapterMap() {
        return this.adapterMap;
    }

    public final MyTrendsAblumAdapter.OnSubRvItemClickListener getMSubRvItemClickLister() {
        return this.mSubRvItemClickLister;
    }

    public final void setMSubRvItemClickLister(MyTrendsAblumAdapter.OnSubRvItemClickListener mSubRvItemClickLister) {
        this.mSubRvItemClickLister = mSubRvItemClickLister;
    }

    /**
     * Writes the same field as setMSubRvItemClickLister.
     */
    public final void setSubRvItemClickListener(MyTrendsAblumAdapter.OnSubRvItemClickListener mSubRvItemClickLister) {
        this.mSubRvItemClickLister = mSubRvItemClickLister;
    }

    @Override
    protected void convert(final BaseViewHolder helper, TrendsAblumModel item) {
        RecyclerView recyclerView = (RecyclerView) helper.getView(R.id.rv);
        // The key is the row position as a string, e.g. row 3 -> "3". A sub-adapter is made when
        // its key is first seen; later binds at that position reuse it with the row's current list.
        MyTrendsAblumSubAdapter adapter = this.adapterMap.get(String.valueOf(helper.getPosition()));

        helper.setText(com.evnovik.im.R.id.tv_timeLine, item.getTime());
        MyTrendsAblumSubAdapter subAdapter;
        if (adapter == null) {
            // The first bind of a position creates the sub-adapter and fills it with addData.
            subAdapter = new MyTrendsAblumSubAdapter();
            subAdapter.addData(item.getTrendsList());

            adapterMap.put(String.valueOf(helper.getPosition()), subAdapter);
        } else {
            // A later bind at the same position replaces the sub-adapter's list, so a recycled row
            // shows its current trends.
            adapter.setNewData(item.getTrendsList());
        }
        // The layout manager and decoration are added only the first time this nested RecyclerView
        // is bound, so a recycled row view does not get a second decoration.
        if (recyclerView.getLayoutManager() == null) {
            // 4 spans, vertical, not reversed.
            recyclerView.setLayoutManager((RecyclerView.LayoutManager) (new GridLayoutManager(this.mContext, 4, RecyclerView.VERTICAL, false)));
            if (recyclerView.getItemDecorationCount() == 0) {
                recyclerView.addItemDecoration((RecyclerView.ItemDecoration) (new MyTrendsAblumAdapter.MyDecoration()));
            }
        }

        // Read back from the map so the same variable covers both branches; the entry was found or
        // stored just above.
        subAdapter = this.adapterMap.get(String.valueOf(helper.getPosition()));
        recyclerView.setAdapter(subAdapter);

        // Each bind replaces the listener. The captured helper lets the row position be read at
        // tap time rather than at bind time.
        subAdapter.setOnItemChildClickListener(
                new BaseQuickAdapter.OnItemChildClickListener() {
                   @Override
                   public final void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                      if (view.getId() == R.id.iv_photo) {
                          OnSubRvItemClickListener mSubRvItemClickLister = MyTrendsAblumAdapter.this.getMSubRvItemClickLister();

                          // Taps on anything other than iv_photo are ignored. Example: tapping the
                          // third photo in row 2 calls onItemClick(view, 2, 2).
                          mSubRvItemClickLister.onItemClick(view, helper.getPosition(), position);
                       }

                  }
                }
        );
    }

    public interface OnSubRvItemClickListener {
        void onItemClick(View view, int position, int subPosition);
    }

    /**
     * Gives every grid cell 8 pixels on the left and bottom and none on the top and right.
     */
    public static final class MyDecoration extends RecyclerView.ItemDecoration {
        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(8, 0, 0, 8);
        }
    }

    /**
     * If bit 0 of mask is set, the default layout is used and layoutResId is ignored. Example:
     * mask 1 gives item_my_trends_ablum, mask 0 gives layoutResId.
     */
    public MyTrendsAblumAdapter(int layoutResId, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? com.evnovik.im.R.layout.item_my_trends_ablum : layoutResId);
    }

    /**
     * Every constructor path ends here, so each instance starts with an empty map.
     */
    public MyTrendsAblumAdapter(int layoutResId) {
        super(layoutResId);
        this.adapterMap = (Map) (new LinkedHashMap());
    }

    /**
     * The 0 is ignored because mask 1 selects the default layout.
     */
    public MyTrendsAblumAdapter() {
        this(0, 1, null);
    }
}
